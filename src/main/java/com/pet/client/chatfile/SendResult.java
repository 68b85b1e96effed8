package com.pet.client.chatfile;

/***
 * 发送多媒体消息响应参数
 */
public final class SendResult {

    private SendResultBody resp;

    /**
     * @return the resp
     */
    public SendResultBody getResp() {
        return resp;
    }

    /**
     * @param resp
     *            the resp to set
     */
    public void setResp(SendResultBody resp) {
        this.resp = resp;
    }

}
