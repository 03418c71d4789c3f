package com.obmetro.kl.inter;

//回调方法提示，请求是否成功
public interface OnLoginListener {
    /**
     * msg is the text the controllers show to the user through tipMsg.
     */
    void success(String msg);//成功

    void fail(String msg);//失败

    void complete();//结束
}
