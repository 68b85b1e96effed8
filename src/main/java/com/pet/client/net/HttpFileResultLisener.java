/*
 * File-request callback: success gets the request code and URLs; failure only the code.
 */
package com.pet.client.net;

import java.util.List;

public interface HttpFileResultLisener extends ResultListener {

	public void onResultSuccess(int requestCode, List<String> mUrlList);

	public void onResultFailure(int requestCode);

}
