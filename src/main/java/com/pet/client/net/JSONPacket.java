/*
 * Abstract packet whose subclasses fill their fields from a JSON response body in parseJSONBody.
 */
package com.pet.client.net;

public abstract class JSONPacket extends HttpPacket {

    public JSONPacket(int _id) {
        super(_id);
    }
    public JSONPacket(int _id,String _url) {
        super(_id);
        mUrl=_url;
    }

    public abstract void parseJSONBody(String json);
    
}
