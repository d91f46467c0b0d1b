package cn.jalvivo.l2etv.source;

import cn.jalvivo.l2etv.utils.Tools;

public class MC {
    /**
     * The file name of block idx of hash: a one-way function of both.
     */
    public static String encrypt(String hash, int idx) {
        return Tools.md5(hash + "/" + idx);
    }
}
