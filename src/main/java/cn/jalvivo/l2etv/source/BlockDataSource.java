package cn.jalvivo.l2etv.source;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class BlockDataSource implements DataSource{
    Handler handler;
    String hash;
    BlockItem[] blockStatus;

    public static interface OnComplete{
        public void onComplete(String hash, int idx);
    }

    public static interface SourceService{
        public void request(String hash, int idx, OnComplete onComplete);
        public void cancel(OnComplete onComplete);
    }

    /**
     * Every source from this factory shares one Handler, built on the thread that creates the
     * factory, and the same SourceService; the BlocksManager made here is not passed to the
     * sources.
     */
    public static class Factory implements DataSource.Factory{

        BlocksManager blocksManager;
        Handler handler;
        SourceService sourceService;

        public Factory(Context context, SourceService sourceService){
            this.blocksManager = new BlocksManager(context);
            handler = new Handler();
            this.sourceService = sourceService;
        }

        @Override
        public DataSource createDataSource() {
            BlockDataSource dataSource = new BlockDataSource(sourceService);
            dataSource.handler = handler;

            return dataSource;
        }
    }

    private class BlockItem{
        boolean complete = false;
        // Set when the service reports the block, which may happen before request() waits.
        boolean told;
        int index;
        char version;

        OnComplete onComplete;

        public BlockItem(int index, char version){
            this.index = index;
            this.version = version;
        }

        /**
         * The file name comes from MC.encrypt(hash, index), inside a folder named after the hash.
         * Version 'g' files skip their 16-byte checksum header, so offset counts from the content.
         * Returns the count from a single read call, or 0 when the file is absent or an
         * IOException occurs.
         */
        private int readFromFile(byte[] dst, long offset, int dstOffset, int len){
            String name = MC.encrypt(hash,index);
            File file = new File(BlocksManager.blocksFolder+"/"+hash+"/"+name);
            if (file.exists()){
                int off = 0;
                if (version=='g'){
                    off = 16;
                }
                try {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    fileInputStream.skip(offset+off);
                    int total = fileInputStream.read(dst,dstOffset,len);
                    fileInputStream.close();
                    return total;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return 0;
        }

        // Version 'g' blocks begin with the 16-byte MD5 of the content that follows.
        boolean isFileOk(File file){
            if (file.exists()){
                if (version == 'g') {
                    FileInputStream fileInputStream = null;
                    try {
                        fileInputStream = new FileInputStream(file);

                        byte[] hash_src = new byte[16];

                        int len = fileInputStream.read(hash_src);
                        // A file shorter than the 16-byte header fails the check.
                        if (len < 16){
                            return false;
                        } else {
                            contentTmpLen = fileInputStream.read(contentTmp);

                            if (md5 == null) {
                                md5 = MessageDigest.getInstance("MD5");
                            }
                            md5.reset();
                            md5.update(contentTmp, 0, contentTmpLen);

                            byte[] md5ret = md5.digest();

                            for (int i=0;i<16;i++){
                                if (md5ret[i]!=hash_src[i]){
                                    return false;
                                }
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        return false;
                    } finally {
                        if (fileInputStream!=null){
                            try {
                                fileInputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return true;
                } else {
                    return true;
                }
            }
            return false;
        }

        /**
         * Complete blocks are read straight from disk. Otherwise the request goes through the
         * Handler, which creates this item's callback and starts a thread that asks the service
         * for the block, while the calling thread waits on this item's monitor. If the file then
         * fails isFileOk, the block stays incomplete and this call returns 0, so the next read
         * repeats the request.
         */
        int request(final byte[] dst, final long offset, final int dstOffset, final int len){
            if (complete){
                return readFromFile(dst, offset, dstOffset, len);
            }


            Log.i("BlocksManager", "Wait for "+hash+" idx : "+index);
            // Cleared before the request is posted so that a callback from an earlier wait cannot
            // release this one.
            told = false;
             handler.post(new Runnable() {
                @Override
                public void run() {
                    onComplete = new OnComplete() {
                        @Override
                        public void onComplete(String hash, int idx) {
                            synchronized (BlockItem.this){
                                told = true;
                                BlockItem.this.notify();
                                Log.i("BlocksManager", "Got for "+hash+" idx : "+index);
                            }
                        }
                    };
                    new Thread(){
                        @Override
                        public void run() {
                            if (sourceService!=null){
                                sourceService.request(BlockDataSource.this.hash, index, onComplete);
                            }
                        }
                    }.start();

                }
            });

            // Block until the source service reports this block as downloaded.
            synchronized (this){
                try {
                    while (!told) wait();

                    String str = MC.encrypt(hash,index);
                    File file = new File(BlocksManager.blocksFolder+"/"+hash+"/"+str);

                    if (isFileOk(file)){
                        complete = true;
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupted wait reports 0 bytes and leaves the block incomplete.
                    return 0;
                }
            }

            if (complete){
                return readFromFile(dst, offset, dstOffset, len);
            }

            return 0;
        }

        /**
         * The cancel is posted to the same Handler, so it runs after any request posted earlier
         * and sees the callback that request stored.
         */
        public void close(){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (sourceService!=null){
                        sourceService.cancel(onComplete);
                    }
                }
            });
        }
    }

    private void request(String hash, int idx, OnComplete onComplete){
        if (sourceService!=null){
            sourceService.request(hash, idx, onComplete);
        }
    }

    /**
     * Absolute byte position in the whole file, set by open from the DataSpec position and
     * advanced by read.
     */
    long fileOffset = 0;
    final int BLOCK_SIZE = 1024*1024;

    private SourceService sourceService;

    public BlockDataSource(SourceService sourceService) {
        this.sourceService = sourceService;
    }

    // Host is a 32-char hash, an optional 'g' version marker, then the block count.
    @Override
    public long open(DataSpec dataSpec) throws IOException {
        long len = 0;
        // Any other scheme leaves the source unchanged and reports length 0.
        if (dataSpec.uri.getScheme().equals("hash")){
            String str = dataSpec.uri.getHost();
            int count;
            char version = '_';

            // A host of 32 hash characters followed by "g12" gives version 'g' and 12 blocks;
            // without the 'g', the whole suffix is the count and the version stays '_'.
            if (str.charAt(32)=='g'){
                count = Integer.parseInt(str.substring(33));
                version = str.charAt(32);
            } else {
                count = Integer.parseInt(str.substring(32));
            }

            // Reopening the same host keeps the existing items, so blocks already marked complete
            // are read from disk without asking the service again.
            if (!str.equals(hash)){
                hash = str;
                blockStatus = new BlockItem[count];
                for (int i=0;i<count;i++){
                    blockStatus[i] = new BlockItem(i,version);
                }
            }

            this.fileOffset = dataSpec.position;
            // The reported length runs from the position to the end of the last whole block: 12
            // blocks opened at 0 give 12,582,912 bytes.
            len = (long) count * BLOCK_SIZE - dataSpec.position;
        }
        return len;
    }

    BlockItem currentReading;

    @Override
    public int read(byte[] dst, int dstOffset, int len) throws IOException {

        // With fileOffset 2,621,440 this gives block 2 at offset 524,288 inside it, and at most
        // 524,288 bytes are read, so one read never crosses into block 3.
        int idx = (int) (fileOffset/BLOCK_SIZE);
        if (idx<blockStatus.length){
            long noff = fileOffset-(long) BLOCK_SIZE*idx;
            int nlen = (int) (BLOCK_SIZE-noff);
            nlen = Math.min(len,nlen);

            BlockItem blockItem = blockStatus[idx];
            int ret = blockItem.request(dst,noff,dstOffset,nlen);
            // A result of 0 leaves fileOffset unchanged, so the next read retries the same
            // position.
            if (ret>0){
                fileOffset+=ret;
            }

            // Kept so that close() can cancel this block's pending service callback.
            currentReading = blockItem;
            return ret;
        }

        // Past the last block: the end of the input.
        return -1;
    }

    @Override
    public Uri getUri() {
        return null;
    }

    @Override
    public void close() throws IOException {
        if (currentReading!=null){
            currentReading.close();
            currentReading = null;
        }
    }

    /**
     * Shared by isFileOk in every BlockItem: contentTmp holds block content for hashing, and md5
     * is created on first use and reset before each check.
     */
    final int BUFFER_SIZE = 1024*1024;
    byte[] contentTmp = new byte[BUFFER_SIZE];
    int contentTmpLen = 0;
    MessageDigest md5;




}
