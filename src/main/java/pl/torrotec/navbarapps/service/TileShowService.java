/*
 * Quick settings tile that toggles the overlays. A click sends a synchronous local broadcast whose
 * visible extra is the negation of ColoringNavigationBarService.visible, which OverlaysService
 * turns into show or hide, then redraws the tile from that same flag.
 */
package pl.torrotec.navbarapps.service;

import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;

import pl.torrotec.navbarapps.R;

@RequiresApi(api = Build.VERSION_CODES.N)
public class TileShowService extends TileService {
    public static final String ACTION_TILE_BROADCAST = "TileShowServiceBroadcast";

    /**
     * Set true when the tile starts listening or is added and false when it is removed; while
     * false the tile is drawn as unavailable.
     */
    boolean listening = false;

    void broadcastVisibility() {
        Intent intent = new Intent(ACTION_TILE_BROADCAST);
        intent.putExtra("visible", !ColoringNavigationBarService.visible);
        // sendBroadcastSync runs the matching receivers before returning, so they have already
        // acted when refreshTile reads the flag.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
    }

    void refreshTile() {
        // getQsTile can return null, in which case nothing is updated.
        Tile t = getQsTile();
        if (t != null) {
            if (!listening) {
                t.setState(Tile.STATE_UNAVAILABLE);
                t.setLabel(getString(R.string.tile_visible_title));

            } else {
                t.setLabel(getString(ColoringNavigationBarService.visible ? R.string.tile_visible_on : R.string.tile_visible_off));
                t.setState(ColoringNavigationBarService.visible ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            }

            t.updateTile();
        }
    }

    @Override
    public void onClick() {
        super.onClick();
        broadcastVisibility();
        refreshTile();

    }


    @Override
    public void onStartListening() {
        super.onStartListening();
        listening = true;
        refreshTile();

    }

    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        listening = true;
        refreshTile();

    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        listening = false;
        refreshTile();
    }
}
