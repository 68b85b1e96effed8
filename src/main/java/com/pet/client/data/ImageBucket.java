/*
 * Plain holder for an image group: its name, its item count and its list of photo items.
 */
package com.pet.client.data;

import com.pet.xmpp.plugin.result.PhotoItem;

import java.util.List;

public class ImageBucket {
	 	public Integer count = 0;
        public String bucketName;
        public List<PhotoItem> imageList;
}
