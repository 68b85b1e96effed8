/*
 * Builds string addresses for image loading: a drawable address from a resource id, a file address
 * over a thumbnail name, and the thumbnail name itself. formatUrlFile goes through formatUrlThumb,
 * so local file addresses always point at the "_thumb" variant.
 */
package com.pet.client.bitmap;

/**
 * Url格式化工具类
 */
public final class UrlFormatUtil {

    /**
     * 格式化Drawable文件 Example: drawable://id
     * 
     * @param resid
     */
    public static final String formatUrlDrawable (int resid) {
        StringBuffer _buf = new StringBuffer("drawable://");
        _buf.append(resid);
        return _buf.toString();
    }

    /**
     * 格式化本地缓存文件 Example: file://url_thumb
     * 
     * @param _file
     */
    public static final String formatUrlFile (String _file) {
        String thumbUrl = formatUrlThumb(_file);
        StringBuffer _buf = new StringBuffer("file://");
        _buf.append(thumbUrl);
        return _buf.toString();
    }

    /**
     * 格式化缩略图地址
     * 
     * @param _url
     */
    public static final String formatUrlThumb (String _url) {
        if (!_url.endsWith("_thumb")) {
            String[] urls = _url.split("/");
            // Only a last segment with a dot gets the suffix: "a/b/c.jpg" becomes
            // "a/b/c.jpg_thumb", while "a/b/c" is returned as is.
            if (urls[urls.length - 1].contains(".")) {
                StringBuffer _buf = new StringBuffer();
                _buf.append(_url);
                _buf.append("_thumb");
                _url = _buf.toString();
            }
        }
        return _url;
    }

}
