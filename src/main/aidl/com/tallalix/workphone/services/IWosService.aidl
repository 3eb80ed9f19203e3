package com.tallalix.workphone.services;

// The interface of WorkPhone's service, bound by com.tallalix.wpsdk.Application.
interface IWosService {
    boolean isAppAllowed(String packageName);
    boolean isSDKValid(String version);
    boolean isEnterprise();
    boolean isTablet();
}
