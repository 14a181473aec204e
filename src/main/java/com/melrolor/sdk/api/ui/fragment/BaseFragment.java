/*
 * Base for the SDK's fragments: it captures the host as a FragmentCallback, inflates the layout
 * the subclass names and hands its root to initViews, then calls initData once the activity is
 * created, so data setup runs after the views exist. Resources are looked up by name through
 * getIdentifier, with 0 standing for not found.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;

public abstract class BaseFragment extends Fragment{

    /**
     * Host activity as callback; it stays null when the host does not implement FragmentCallback,
     * which is why the title fragments check it before some calls.
     */
    protected FragmentCallback listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentCallback) {
            listener = (FragmentCallback) context;
        }
    }

    /**
     * Does the same check on the Activity passed to the deprecated overload, so the listener is
     * set from the same host either way.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentCallback) {
            listener = (FragmentCallback) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        view.setClickable(true); //防止穿透
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so initData can use the views that initViews found.
        initData();
    }

    protected abstract int getLayoutId();

    protected abstract void initViews(View view);

    protected abstract void initData();

    /**
     * No parent is given, so the root's layout_width and layout_height from the XML are not
     * applied; the caller adds the view to its own container.
     */
    protected View inflateLayout(String layoutName) {
        return View.inflate(getActivity(), getLayoutRes(layoutName), null);
    }

    /**
     * getIdentifier returns 0 for an unknown name, and an exception, such as one thrown while the
     * fragment is not attached, is also turned into 0, so callers must treat 0 as missing.
     */
    protected int getLayoutRes(String layoutName) {
        try {
            return getResources().getIdentifier(layoutName, "layout", getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    protected int getDrawableRes(String drawableName) {
        try {
            return getResources().getIdentifier(drawableName, "drawable", getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    protected int getStringRes(String stringName) {
        try {
            return getResources().getIdentifier(stringName, "string", getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    protected int getColorRes(String colorName) {
        try {
            return getResources().getIdentifier(colorName, "color", getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int getIdRes(String idName) {
        try {
            return getResources().getIdentifier(idName, "id", getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears Fragment's private mChildFragmentManager by reflection after detach; if no
            // field has that name, the NoSuchFieldException is rethrown unchecked and detach fails
            // instead of continuing.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
