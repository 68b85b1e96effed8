/*
 * Callbacks that tell observers whether a photo change succeeded or failed.
 */
package com.pet.client.photo;

import com.pet.client.net.ResultListener;

public interface PhotoChangeListener extends ResultListener {
    void onChangeSucc();

    void onChangeFail();
}
