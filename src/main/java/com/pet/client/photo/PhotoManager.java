/*
 * Keeps the signed-in account's photo list and runs its list, delete and upload requests on
 * background tasks, with the manager as the callback for each. Load and delete requests come back
 * through onResultSucc or onResultFail, which dispatch on the packet type. A finished upload comes
 * back through onResultSuccess, which reloads the list, so every action ends in onChangeSucc or
 * onChangeFail on all registered listeners. The account must be set before any request, since each
 * one reads its username and password. The cache directory should be set before a list load,
 * because the follow-up download task and photo deletion both use it.
 */
package com.pet.client.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pet.client.PetApplication;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.HttpFileAsClient;
import com.pet.client.net.HttpFileResultLisener;
import com.pet.client.net.JSONAsClient;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.JsonResultListener;
import com.pet.client.net.Md5;
import com.pet.client.net.PhotoHttpTask;
import com.pet.client.net.State;
import com.pet.client.net.protocol.UserPhotoDelProtocol;
import com.pet.client.net.protocol.UserPhotoProtocol;
import com.pet.client.util.PhotoUtils;
import com.pet.xmpp.plugin.result.PhotoItem;
import com.quarafen.core.account.Account;
import com.quarafen.core.util.StringHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PhotoManager implements JsonResultListener, HttpFileResultLisener {
    /**
     * Created on the first getInstance call with the application object as its context, then
     * reused.
     */
    public static PhotoManager instance = null;

    public static int max = 0;

    private Context mContext;
    private List<PhotoChangeListener> changeListener = new ArrayList<PhotoChangeListener>();

    private Account _account;
    /**
     * Replaced wholesale by a successful non-empty list load; addItems and delItem change it in
     * place.
     */
    private List<PhotoItem> mPhotoItems = new ArrayList<PhotoItem>();
    /**
     * Directory of cached photo files. The download task gets it and deleted photos are removed
     * from it; while null, no cached file is deleted.
     */
    private File mPhotoFile;
    private File mGifFile;

    private PhotoManager(Context _ctx) {
        mContext = _ctx;
    }

    public static PhotoManager getInstance() {
        if (instance == null) {
            instance = new PhotoManager(PetApplication.getInstance());
        }
        return instance;
    }

    public Account get_account() {
        return _account;
    }

    public void set_account(Account _account) {
        this._account = _account;
    }

    public void clearAll() {
        mPhotoItems.clear();
    }

    /**
     * Asynchronous: the result reaches onResultSucc with a UserPhotoProtocol packet, or
     * onResultFail.
     */
    public void loadPhotoAysn() {
        startHttpAsUserPhoto();
    }

    private void startHttpAsUserPhoto() {
        UserPhotoProtocol userPhoto = new UserPhotoProtocol(10);
        // The URL carries the username and the MD5 of the password, so get_account() must be
        // non-null here.
        String _url = HttpConfig.buildUserPHotoListUrl(get_account().getUsername(), Md5.encode(get_account().getPassword()));
        userPhoto.setUrl(_url);
        JSONAsClient client = new JSONAsClient(userPhoto, mContext);
        client.setRquestMethod((byte) 1);
        client.setResultListener(this);
        PetApplication.getInstance().runInBackground(client);
    }

    public void deleteItemPhotoAysn(PhotoItem del) {
        delPhotoItem(del);
    }

    private void delPhotoItem(PhotoItem del) {
        UserPhotoDelProtocol userPhoto = new UserPhotoDelProtocol(11);
        String _url = HttpConfig.buildDelUserPHotoUrl(get_account().getUsername(),
                Md5.encode(get_account().getPassword()), del.getId());
        userPhoto.setUrl(_url);
        // The packet carries the item back so that onResultSucc can find which cached file to
        // delete.
        userPhoto.setPhotoItem(del);
        JSONAsClient client = new JSONAsClient(userPhoto, mContext);
        client.setRquestMethod((byte) 1);
        client.setResultListener(this);
        PetApplication.getInstance().runInBackground(client);
    }

    public void sendItemPhotoAysn(PhotoItem file) {
        startSendPhotoFile(file);
    }

    /**
     * Decodes the image, writes it to a new file as JPEG at quality 75, and uploads that file
     * under HTTP id 100. Success is reported to onResultSuccess and failure to onResultFailure.
     */
    private void startSendPhotoFile(PhotoItem file) {
        String _user = get_account().getUsername();
        String _enPw = Md5.encode(get_account().getPassword());
        FileOutputStream fos;
        try {
            Bitmap bm = PhotoUtils.createBitmap(file.imagePath, 1);
            String path = PhotoUtils.savePhotoToSDCard(bm);
            // Overwrites the file that savePhotoToSDCard just created at the returned path with
            // the JPEG encoding.
            fos = new FileOutputStream(new File(path));
            bm.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            fos.close();
            HttpFileAsClient http = new HttpFileAsClient(100, "http://www.petapp.example:9090/plugins/petlove/fileupload",
                    mContext, path, "", _user, _enPw);
            http.setHttpFileResultLisener(this);
            PetApplication.getInstance().runInBackground(http);
        } catch (IOException e) {
            e.printStackTrace();
            // An IO error is reported through the same failure path as a failed upload, so
            // listeners get onChangeFail.
            onResultFailure(100);
        }
    }

    /**
     * Same steps as the PhotoItem overload but takes the image path directly.
     */
    public void startSendPhotoFile(String imagePath) {
        String _user = get_account().getUsername();
        String _enPw = Md5.encode(get_account().getPassword());
        FileOutputStream fos;
        try {
            Bitmap bm = PhotoUtils.createBitmap(imagePath, 1);
            String path = PhotoUtils.savePhotoToSDCard(bm);
            fos = new FileOutputStream(new File(path));
            bm.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            fos.close();
            HttpFileAsClient http = new HttpFileAsClient(100, "http://www.petapp.example:9090/plugins/petlove/fileupload",
                    mContext, path, "", _user, _enPw);
            http.setHttpFileResultLisener(this);
            PetApplication.getInstance().runInBackground(http);
        } catch (IOException e) {
            e.printStackTrace();
            onResultFailure(100);
        }
    }

    public List<PhotoItem> getPhotoList() {
        // A read-only view: it reflects later changes to the list but rejects changes made through
        // it.
        return Collections.unmodifiableList(mPhotoItems);
    }

    public void delItem(PhotoItem item) {
        if (mPhotoItems.contains(item)) {
            mPhotoItems.remove(item);
        }
    }

    /**
     * Skips items already held by equals. This also covers repeats inside the input itself: once
     * the first copy is added, the second is found by contains.
     */
    public void addItems(List<PhotoItem> items) {
        for (int i = 0; i < items.size(); i++) {
            if (!mPhotoItems.contains(items.get(i))) {
                mPhotoItems.add(items.get(i));
            }
        }

    }

    @Override
    public void onResultSucc(State state, JSONPacket jsonPacket) {

        // Results in any state other than SUCC are ignored here, and no listener is notified.
        if (state == State.SUCC) {
            if (jsonPacket != null && UserPhotoProtocol.class.isInstance(jsonPacket)) {
                UserPhotoProtocol _userPhoto = (UserPhotoProtocol) jsonPacket;
                List<PhotoItem> photoUrls = _userPhoto.getPhotoUrlList();
                // A null or empty list notifies failure and leaves the current items untouched
                // instead of clearing them.
                if (photoUrls != null && photoUrls.size() > 0) {
                    mPhotoItems.clear();
                    mPhotoItems.addAll(photoUrls);
                    // Starts downloading the new items into the cache directory. Listeners are
                    // told of success as soon as the task is queued, not when it finishes.
                    PhotoHttpTask _task = new PhotoHttpTask(mContext, mPhotoItems);
                    _task.setPhotoFile(getPhotoFile());
                    PetApplication.getInstance().runInBackground(_task);

                    if (changeListener != null) {
                        for (int i = 0; i < changeListener.size(); i++) {
                            changeListener.get(i).onChangeSucc();
                        }
                    }
                } else {
                    if (changeListener != null) {
                        for (int i = 0; i < changeListener.size(); i++) {
                            changeListener.get(i).onChangeFail();
                        }
                    }
                }
            } else if (jsonPacket != null && UserPhotoDelProtocol.class.isInstance(jsonPacket)) {
                UserPhotoDelProtocol packet = (UserPhotoDelProtocol) jsonPacket;
                // Only the exact string "true" counts as success. The item stays in mPhotoItems,
                // and callers can drop it with delItem.
                if (packet.getResult().equals("true")) {
                    PhotoItem _del = packet.getPhotoItem();
                    deletePhotoFile(_del);

                    if (changeListener != null) {
                        for (int i = 0; i < changeListener.size(); i++) {
                            changeListener.get(i).onChangeSucc();
                        }
                    }
                } else if (packet.getResult().equals("false")) {
                    if (changeListener != null) {
                        for (int i = 0; i < changeListener.size(); i++) {
                            changeListener.get(i).onChangeFail();
                        }
                    }
                } else {
                    if (changeListener != null) {
                        for (int i = 0; i < changeListener.size(); i++) {
                            changeListener.get(i).onChangeFail();
                        }
                    }
                }
            }
        }
    }

    // Cached photos are stored under the SHA-1 of their URL.
    private void deletePhotoFile(PhotoItem _del) {
        if (mPhotoFile != null) {
            String _sha = StringHelper.sha1(_del.getPhotourl());
            File _file = new File(mPhotoFile, _sha);
            if (_file.exists()) {
                _file.delete();
            }
        }
    }

    @Override
    public void onResultFail(State state, Exception ex) {
        // Failures in any other state are ignored without notifying listeners.
        if (state == State.ERROR || state == State.FAIL || state == State.NONET) {
            if (changeListener != null) {
                for (int i = 0; i < changeListener.size(); i++) {
                    changeListener.get(i).onChangeFail();
                }
            }
        }
    }

    /**
     * Null is ignored, but duplicates are kept, so a listener added twice gets each callback
     * twice.
     */
    public void addChangeListener(PhotoChangeListener photoChangeListener) {
        if (photoChangeListener != null) {
            changeListener.add(photoChangeListener);
        }
    }

    /**
     * Removes one matching registration; an unknown listener is a no-op.
     */
    public void deleteChangeListener(PhotoChangeListener photoChangeListener) {
        changeListener.remove(photoChangeListener);
    }

    /**
     * Decodes an image downscaled by a power of two. The first pass reads only the dimensions, and
     * the second decodes the pixels at that sample size.
     */
    Bitmap revitionImageSize(String path) throws IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        int i = 0;
        Bitmap bitmap;
        // Find the smallest power-of-two downscale that fits both sides within 1000px.
        while (true) {
            if (options.outWidth >> i <= 1000
                    && options.outHeight >> i <= 1000) {
                break;
            }
            i++;
        }
        in = new BufferedInputStream(new FileInputStream(new File(path)));
        // Worked example: a 3000x2000 image gives 1500x1000 at i=1, which is still too wide, so
        // i=2 gives 750x500 and inSampleSize is 4.
        options.inSampleSize = (int) Math.pow(2.0, i);
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    @Override
    public void onResultSuccess(int mHttpId, List<String> result) {
        // Any successful upload reloads the whole list from the server. The HTTP id and result
        // strings are not read.
        loadPhotoAysn();
    }

    @Override
    public void onResultFailure(int mHttpId) {
        if (changeListener != null) {
            for (int i = 0; i < changeListener.size(); i++) {
                changeListener.get(i).onChangeFail();
            }
        }

    }

    public File getPhotoFile() {
        return mPhotoFile;
    }

    public void setPhotoFile(File mPhotoFile) {
        this.mPhotoFile = mPhotoFile;
    }

    /**
     * Only stored and returned here.
     */
    public File getGifFile() {
        return mGifFile;
    }

    public void setGifFile(File mGifFile) {
        this.mGifFile = mGifFile;
    }

}
