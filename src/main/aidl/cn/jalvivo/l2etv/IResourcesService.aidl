package cn.jalvivo.l2etv;

import cn.jalvivo.l2etv.IResourcesCallback;

interface IResourcesService {
    void enter(String hash);
    void waitFor(String hash, int idx, IResourcesCallback callback);
    void leave(String hash);
    String getPeerID();
}
