/*
 * Lists the apps for which the navigation bar is hidden, below a settings header whose spinner and
 * switch write the hide mode and the hide-everywhere flag straight into Preferences. Layout
 * resource ids double as view types, so onCreateViewHolder inflates the type it receives and picks
 * the holder class by it. Row 0 is the header. The remaining rows are either one per app, offset
 * by one into the list, or a single placeholder when the list is null or empty. Setting changes
 * and delete taps go out through HideNavbarListener.
 */
package pl.torrotec.navbarapps.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.model.AppDescription;
import pl.torrotec.navbarapps.utils.Preferences;

public class HideNavbarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AppDescription> apps;
    private HideNavbarListener listener;
    ImageLoader imageLoader = ImageLoader.getInstance();
    Preferences prefs;
    private Context context;

    /**
     * A null context leaves all fields unset, which getItemCount turns into zero rows.
     */
    public HideNavbarAdapter(Context context, ArrayList<AppDescription> apps, HideNavbarListener listener, Preferences prefs) {
        if (context != null) {
            this.context = context;
            this.apps = apps;
            this.listener = listener;
            this.prefs = prefs;
        }
    }

    @Override
    public int getItemCount() {
        if (context == null)
            return 0;
        // header plus either the app list or a single "empty" row
        if (apps == null || apps.size() == 0)
            return 2;
        // Example: three apps give four rows, with the header at 0 and the apps at 1 to 3.
        return apps.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning layout ids lets onCreateViewHolder inflate the type directly; only a negative
        // position would reach the last return.
        if (position == 0)
            return R.layout.adapter_hidenavbar_header;
        if (position > 0) {
            if (apps == null || apps.size() == 0)
                return R.layout.adapter_hidenavbar_empty;
            else
                return R.layout.adapter_hidenavbar_item;
        }
        return R.layout.adapter_hidenavbar_item;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof HeaderHolder) {
            final HeaderHolder header = (HeaderHolder) viewHolder;

            // The spinner adapter is rebuilt on each bind from the hidenavbar_options string
            // array, and the stored mode is used as an index into it, so the stored mode and the
            // array order must match.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    context, R.layout.adapter_spinner,
                    context.getResources().getStringArray(R.array.hidenavbar_options)
            );

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            header.modeSpinner.setAdapter(adapter);
            header.modeSpinner.setSelection(prefs.hideNavbarMode().get(), false);
            header.modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    prefs.edit().hideNavbarMode().put(i).apply();
                    listener.onSettingsChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Tapping the whole row flips the switch, which in turn fires the checked-change
            // listener below.
            header.hideRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    header.hideSwitch.toggle();
                }
            });

            // The stored flag is applied before the listener is set, so on a new holder restoring
            // it writes nothing back and sends no callback.
            header.hideSwitch.setChecked(prefs.hideNavbarAllApps().get());

            header.hideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    prefs.edit().hideNavbarAllApps().put(isChecked).apply();
                    listener.onSettingsChanged();
                }
            });

        } else if (viewHolder instanceof EmptyHolder) {

        } else {
            // Row positions are shifted by one for the header, so row 1 shows apps.get(0).
            final AppDescription app = apps.get(position - 1);
            AppHolder holder = (AppHolder) viewHolder;

            holder.title.setText(app.getAppName());

            // Clearing the image keeps a recycled row from showing the previous app's icon when
            // this app has none.
            if (app.getIco() != null)
                holder.icon.setImageDrawable(app.getIco());
            else
                holder.icon.setImageResource(0);

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The index passed on is the app's index in the list as it was at bind time,
                    // not the row position.
                    listener.onAppDeleted(position - 1);

                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == R.layout.adapter_hidenavbar_header) {
            return new HeaderHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
        }
        if (viewType == R.layout.adapter_hidenavbar_empty) {
            return new EmptyHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
        }
        return new AppHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
    }

    /**
     * onSettingsChanged follows every write from either header control, and onAppDeleted receives
     * the list index of the tapped row.
     */
    public interface HideNavbarListener {
        void onSettingsChanged();
        void onAppDeleted(int position);
    }

    /**
     * Shared base that keeps the inflated row in view; the empty placeholder needs nothing more.
     */
    class BaseHolder extends RecyclerView.ViewHolder {
        public View view;

        public BaseHolder(View v) {
            super(v);
            this.view = v;
        }
    }

    class AppHolder extends BaseHolder {

        public ImageView icon;
        public TextView title;
        public View deleteButton;

        public AppHolder(View v) {
            super(v);

            icon = (ImageView) v.findViewById(R.id.imageViewIcon);
            title = (TextView) v.findViewById(R.id.textViewTitle);
            deleteButton = v.findViewById(R.id.buttonDelete);
        }
    }

    class EmptyHolder extends BaseHolder {
        public EmptyHolder(View v) {
            super(v);
        }
    }

    class HeaderHolder extends BaseHolder {
        public SwitchCompat hideSwitch;
        public View hideRoot;
        public Spinner modeSpinner;

        public HeaderHolder(View v) {
            super(v);
            hideSwitch = (SwitchCompat) v.findViewById(R.id.switchHideEverywhere);
            hideRoot = v.findViewById(R.id.viewHideEverywhere);
            modeSpinner = (Spinner) v.findViewById(R.id.spinnerMode);
        }
    }

}
