/*
 * Hosts the in-app browser: it calls nascondiMenu on the host when the host is an
 * EdicolaContainer, inflates the web child layout, and hands the view with its url and action
 * arguments to WebChild.
 */
package it.taldalor.edicola.webchild;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import it.taldalor.edicola.R;
import it.taldalor.edicola.main.EdicolaContainer;

public class WebChildFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A host of another type throws ClassCastException, which is only printed, so the fragment
        // still works there.
        try {
            ((EdicolaContainer) getActivity()).nascondiMenu();

        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    public WebChildFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_webchild, null);

        // getArguments() must be set by whoever adds this fragment; either value may be null, and
        // WebChild prefers the url.
        String url = getArguments().getString("url");
        String action = getArguments().getString("action");

        // The WebChild is not stored; the listeners it registers on the views keep it reachable.
        new WebChild(v, url, action);

        return v;
    }
}
