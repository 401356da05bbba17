/*
 * Photo screen. Its buttons send choose, delete and upload to CuentaActivity. When CuentaActivity
 * reports a chosen photo through PhotoSelectionCallback, the screen shows the photo's name, size
 * and thumbnail and reveals the upload button. onCreateView must run before onPhotoSelected,
 * because the callback writes into the view it keeps.
 */
package chat.adultos.fragment;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import chat.adultos.R;
import chat.adultos.activity.CuentaActivity;
import chat.adultos.model.PhotoData;

public class PhotoFragment extends Fragment implements CuentaActivity.PhotoSelectionCallback {

    /**
     * The root view is kept so that onPhotoSelected, which comes in later from the activity, can
     * reach the info, preview and upload views.
     */
    private View view;
    /**
     * Set only by onPhotoSelected. The upload click reads the file path from it.
     */
    private PhotoData photoData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_photo, container, false);
        view.findViewById(R.id.photo_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CuentaActivity) getActivity()).requestPhotoPermission();
            }
        });
        view.findViewById(R.id.photo_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CuentaActivity) getActivity()).confirmDeletePhoto();
            }
        });
        view.findViewById(R.id.photo_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CuentaActivity) getActivity()).uploadPhoto(photoData.getFile().getPath());
            }
        });
        return view;
    }

    @Override
    public void onPhotoSelected(PhotoData photoData, Activity activity) {
        // The photo is stored before the views change, so the upload click always sends the last
        // photo shown.
        this.photoData = photoData;
        ((TextView) view.findViewById(R.id.photo_info)).setText(activity.getString(R.string.photo_info, photoData.getName(), photoData.getSize()));
        ((ImageView) view.findViewById(R.id.photo_preview)).setImageBitmap(BitmapFactory.decodeFile(photoData.getThumb()));
        // The upload button is made visible only here, once a photo has been chosen.
        view.findViewById(R.id.photo_upload).setVisibility(View.VISIBLE);
    }
}
