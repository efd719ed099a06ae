package com.sylarix.sxdd.mobile.business.utils;

/**
 * 权限说明弹框的回调，index 0：取消  1：继续
 */
public interface IPermissionAlert {

    void alertNext(int index);
}
