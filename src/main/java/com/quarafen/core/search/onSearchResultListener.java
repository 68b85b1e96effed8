/*
 * Callback that receives the list built by an asynchronous user search.
 */
package com.quarafen.core.search;

import java.util.List;

public interface onSearchResultListener {
	 public void onSearchResult(List<SearchItem> results);
}
