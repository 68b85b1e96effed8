/*
 * Serializable holder for one image's id, thumbnail path and full path, plus a selection flag that
 * defaults to false.
 */
package com.pet.client.data;

import java.io.Serializable;

public class ImageItem implements Serializable {
    
	private static final long serialVersionUID = -4613152630360592444L;
	public String imageId;
    public String thumbnailPath;
    public String imagePath;
    public boolean isSelected = false;
}
