package cn.jalvivo.l2etv;

// Told when block idx of hash is on disk.
interface IResourcesCallback {
    void onComplete(String hash, int idx);
}
