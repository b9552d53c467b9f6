/*
 * Shows the pharmacies returned by DBHandler.getAllPharmacies as a scrolling list over a
 * background image, and opens a PharmacyDetailsFragment for the tapped row. onCreateView inflates
 * the layout and keeps the background and list views, and onActivityCreated, which needs those
 * views, then loads the pharmacies and hands them to the inner PharmacyAdapter. The adapter binds
 * each row's name and a drawable chosen by pharmacy number. Its click handler replaces the content
 * frame with the details screen, adding shared-element and explode transitions on Lollipop and
 * later.
 */
package com.telsario.jemmel.menus.pharmacy;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telsario.jemmel.MainActivity;
import com.telsario.jemmel.R;
import com.telsario.jemmel.models.Pharmacy;
import com.telsario.jemmel.utils.CustomItemAnimator;
import com.telsario.jemmel.utils.DBHandler;
import com.telsario.jemmel.utils.widgets.AutoResizeTextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AllPharmaciesFragment extends Fragment {

    private PharmacyAdapter adapter;
    private RecyclerView recyclerView;
    private ImageView iv_wallpaper;
    /**
     * Stays null until onActivityCreated loads it, and is reloaded each time that callback runs,
     * such as when the view is rebuilt after returning from the back stack.
     */
    private ArrayList<Pharmacy> pharmaciesList = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_pharmacies, container, false);

        iv_wallpaper = view.findViewById(R.id.iv_background);
        recyclerView = view.findViewById(R.id.list_pharmacies);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        MainActivity activity = (MainActivity) getActivity();
        activity.setTitle(getString(R.string.fragment_all_pharmacies));

        DBHandler dbHandler = new DBHandler(getContext(), null);

        // Glide ties the load to this fragment's lifecycle, caches both source and resized images
        // on disk, and shows the result without a crossfade.
        Glide.with(this)
                .load(R.drawable.background_pharmacy)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(iv_wallpaper);

        pharmaciesList = dbHandler.getAllPharmacies();

        // The list needs a layout manager before it can lay out any rows from the adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new CustomItemAnimator());
        adapter = new PharmacyAdapter(pharmaciesList, R.layout.row_pharmacy);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the private child fragment manager via reflection
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            // Either reflection failure is rethrown unchecked, so if the support library lacks
            // this field, every detach crashes.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Inner, not static, because binding and clicks use the fragment's resources, context and
     * fragment manager, so rows should only be bound while the fragment is attached.
     */
    public class PharmacyAdapter extends RecyclerView.Adapter<PharmacyAdapter.ViewHolder> {

        /**
         * Holds the list it was given, the same object as pharmaciesList.
         */
        private List<Pharmacy> pharmacies;
        private int rowLayout;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView name;
            public ImageView image;
            public ViewHolder(View itemView) {
                super(itemView);
                // The cast requires tv_pharmacy_name in the row layout to be an
                // AutoResizeTextView; any other view type throws ClassCastException.
                name = (AutoResizeTextView) itemView.findViewById(R.id.tv_pharmacy_name);
                image = itemView.findViewById(R.id.iv_icon);
            }
        }

        public PharmacyAdapter(List<Pharmacy> pharmacies, int rowLayout) {
            this.pharmacies = pharmacies;
            this.rowLayout = rowLayout;
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final Pharmacy pharmacy = pharmacies.get(position);
            // The whole localized pharmacies_names array is passed in, and getName returns the
            // text shown for this pharmacy.
            holder.name.setText(pharmacy.getName(getResources().getStringArray(R.array.pharmacies_names)));

            // set image
            final String name = "pharmacy_" + pharmacy.getNumber();
            // For a pharmacy numbered 7 this looks up a drawable named pharmacy_7; getIdentifier
            // returns 0 when no drawable has that name.
            final int resId = getResources().getIdentifier(name, "drawable", getContext().getPackageName());

            Glide.with(AllPharmaciesFragment.this)
                    .load(resId)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .into(holder.image);

            // go to details if this pharmacy is pressed
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                // The pharmacy and holder are captured as final, so the click opens the item bound
                // to this row at bind time.
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The outgoing fragment's return and exit transitions must be set before
                        // the transaction commits to take effect on this navigation and on the way
                        // back.
                        setSharedElementReturnTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.change_image_transform));
                        setExitTransition(TransitionInflater.from(getActivity()).inflateTransition(android.R.transition.explode));

                        PharmacyDetailsFragment details = new PharmacyDetailsFragment();
                        details.setSharedElementEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.change_image_transform));
                        details.setEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(android.R.transition.explode));

                        Bundle bundle = new Bundle();
                        // The details fragment receives the whole Pharmacy object, which therefore
                        // must be Serializable.
                        bundle.putSerializable(PharmacyDetailsFragment.KEY_PHARMACY, pharmacy);
                        details.setArguments(bundle);

                        // These names must equal the ones passed to addSharedElement, and the
                        // details fragment's views need the same names for the shared transition
                        // to match.
                        ViewCompat.setTransitionName(holder.image, "ImageTransition");
                        ViewCompat.setTransitionName(holder.name, "TextTransition");
                        // addToBackStack means pressing back pops the details screen and restores
                        // this list.
                        getFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, details)
                                .addToBackStack("transaction")
                                .addSharedElement(holder.image, "ImageTransition")
                                .addSharedElement(holder.name, "TextTransition")
                                .commit();

                    } else {
                        // Below Lollipop the same navigation runs without transitions or shared
                        // elements.
                        PharmacyDetailsFragment details = new PharmacyDetailsFragment();

                        Bundle bundle = new Bundle();
                        bundle.putSerializable(PharmacyDetailsFragment.KEY_PHARMACY, pharmacy);
                        details.setArguments(bundle);

                        getFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, details)
                                .addToBackStack("transaction")
                                .commit();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return pharmacies == null ? 0 : pharmacies.size();
        }
    }
}
