/*
 * Shows a contact screen with four buttons: call or mail the app's own contact, and call or mail
 * the supplier attached to the logged-in user. onCreateView binds all four buttons to onClick and
 * reads the supplier from the stored user once. onClick dispatches on the view id to a dialer or
 * mail intent, or shows an info message when the supplier or its phone or email is missing.
 * onResume sets up the main activity's shared toolbar, and onDestroy restores it.
 */
package com.app.fap.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.fap.R;
import com.app.fap.base.BaseFragment;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.GenericTools;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.Fournisseur;

public class ContactFragment extends BaseFragment implements View.OnClickListener {
    /**
     * One shared instance, created on the first newInstance call and returned by every later call.
     */
    static ContactFragment fragment;
    /**
     * Supplier of the logged-in user, set in onCreateView; it may be null, so onClick checks it
     * before each use.
     */
    Fournisseur fournisseur;

    public ContactFragment() {
    }

    /**
     * After the first call the same object is returned, so fields such as fournisseur keep the
     * values set by the last onCreateView.
     */
    public static ContactFragment newInstance() {
        if(fragment == null)
            fragment = new ContactFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        view.findViewById(R.id.callFap).setOnClickListener(this);
        view.findViewById(R.id.mailFap).setOnClickListener(this);
        view.findViewById(R.id.callFournisseur).setOnClickListener(this);
        view.findViewById(R.id.mailFournisseur).setOnClickListener(this);
        // Read only when the view is built, so a supplier change is not seen until onCreateView
        // runs again.
        fournisseur = UtilsUser.getUser(getContext()).getFournisseur();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume puts the toolbar into this screen's configuration, because the toolbar
        // belongs to the activity and other fragments change it.
        mainActivity.configToolBar();
        mainActivity.changeToolBarTitle(getString(R.string.contact));
        mainActivity.showRightIconToolBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Gives the toolbar back to the activity's own settings once this fragment is gone.
        mainActivity.updateToolbarSetting();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.callFap:
                callNumber("Example Agency","01-23-45-67-89");
                break;
            case R.id.mailFap:
                sendMail(getString(R.string.mail_fap));
                break;
            //Contact Fournisseur
            case R.id.callFournisseur:
                // A null supplier and a null or empty phone both lead to the same info message;
                // the dialer opens only when a phone is present.
                if(fournisseur !=null && !GenericTools.isNullOrEmpty(fournisseur.getTelephone()))
                callFournisseur(fournisseur.getTelephone());
                else
                    FapTools.showSimpleMessage(getActivity(), getString(R.string.app_name),getString(R.string.info_fournisseur_insdisponible));
                break;
            case R.id.mailFournisseur:
                if(fournisseur !=null && !GenericTools.isNullOrEmpty(fournisseur.getEmail()))
                    sendMail(fournisseur.getEmail());
                else
                    FapTools.showSimpleMessage(getActivity(), getString(R.string.app_name),getString(R.string.info_fournisseur_insdisponible));
                break;

            default:
                break;
        }
    }


    private void sendMail(String email) {
        // Builds a send intent that carries one recipient in the EXTRA_EMAIL array and the app
        // name string as the subject.
        Intent emailIntent = new Intent(Intent.ACTION_SEND,
                Uri.parse("mailto:"));
        emailIntent.setType("text/email");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.app_name_with_os_name));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                email});
        // NEW_TASK lets the chosen mail app start in its own task.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(emailIntent);
    }
    /**
     * Opens the dialer with the number filled in (ACTION_DIAL) instead of placing the call; an
     * empty number shows a message instead.
     */
    private void callNumber(String name,String phone){
        if(!TextUtils.isEmpty(phone)){
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
            getActivity().startActivity(intent);
        }else{
            FapTools.showSimpleMessage(getActivity(), getString(R.string.app_name),"Le numéro de télephone de");
        }
    }
    private void callFournisseur(String phone){
        // Any exception thrown while starting the dialer is caught here, so the click then leaves
        // the screen unchanged.
        try {
            if(!TextUtils.isEmpty(phone)){
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
                getActivity().startActivity(intent);
            }else{
                FapTools.showSimpleMessage(getActivity(), getString(R.string.app_name),"Le numéro de télephone de");
            }
        } catch (Exception e) {
        }

    }
}
