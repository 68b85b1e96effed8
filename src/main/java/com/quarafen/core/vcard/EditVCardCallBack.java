/*
 * Reports whether a background vCard or avatar edit succeeded or failed.
 */
package com.quarafen.core.vcard;

public interface EditVCardCallBack {

    /**
     * 编辑成功
     */
    void onEditSucc();

    /**
     * 编辑失败
     */
    void onEditFail();

}
