/*
 * Moves the directory named by the launching URI's "migrateDir" query parameter out of the app's
 * external obb folder and into its external data folder, then closes. onCreate resolves the source
 * and checks that it stays inside the obb base. startMigrateFile sizes the whole tree, shows a
 * dialog that cannot be cancelled, and runs the recursive copy and then the source deletion on one
 * background thread. Each copied chunk adds to a shared byte counter and posts a percentage update
 * to the main thread. Back presses are refused while the counter is below the total, and the
 * activity finishes once the worker ends, after a notice if the copy or deletion failed.
 */
package com.welmerel.file.migrate.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PersonFileMigrateActivity extends Activity {

    /**
     * Size of each read/write chunk in bytes (32 KiB), so progress advances at most once per 32
     * KiB copied.
     */
    public static final int READ_BUFFER_SIZE = 32 * 1024;

    private AlertDialog mAlertDialog;

    /**
     * Bound to the main looper so dialog updates and finish() posted from the worker thread run on
     * the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private long mDirTotalSize = 0L;

    /**
     * Written only by the worker thread and read on the main thread, so volatile makes each new
     * byte count visible there.
     */
    private volatile long mCurrentMigrateSize = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View blankView = new View(this);
        blankView.setBackgroundColor(Color.WHITE);
        setContentView(blankView);
        Intent intent = getIntent();
        if (intent == null || intent.getData() == null) {
            finish();
            return;
        }
        // A missing parameter gives null, which string concatenation turns into a literal "null"
        // path segment that must still pass the checks below.
        String migrateDirName = intent.getData().getQueryParameter("migrateDir");
        File obbBaseDir = new File(
                Environment.getExternalStorageDirectory(),
                "Android/obb/" + getPackageName()
        );
        File srcDirFile = new File(
                Environment.getExternalStorageDirectory(),
                "Android/obb/" + getPackageName() +
                        File.separator + migrateDirName
        );
        // The copy only starts when the source exists and its real location resolves inside the
        // obb base; otherwise the activity closes at once.
        if (srcDirFile.exists() && isWithinDir(obbBaseDir, srcDirFile)) {
            startMigrateFile(srcDirFile.getAbsolutePath());
        } else {
            finish();
        }
    }

    private boolean isWithinDir(File dir, File file) {
        try {
            String basePath = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Canonical paths resolve ".." and symbolic links, so a parameter like "../other"
            // fails; the appended separator stops a sibling folder whose name merely begins with
            // the base name from matching.
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void startMigrateFile(String srcDir) {
        getApplicationContext().getExternalFilesDirs(null);
        File desDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + getPackageName());
        if (desDir.exists() == false) {
            if (!desDir.mkdirs()) {
                finish();
                return;
            }
        }
        // Computed once before the worker starts and used as the fixed denominator for every later
        // percentage.
        mDirTotalSize = getTotalSizeOfFilesInDir(new File(srcDir));
        mAlertDialog = new AlertDialog.Builder(this)
            .setMessage("数据迁移中，请不要退出当前页面...(0%)")
            .setCancelable(false).create();
        mAlertDialog.show();
        // A single thread copies and then deletes in strict order, so deletion never overlaps the
        // copy.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                boolean migrated = false;
                try {
                    File srcDirFile = new File(srcDir);
                    migrateFileInternal(srcDirFile, desDir);
                    // Deletion runs only if the copy returns normally; an IOException skips it and
                    // goes straight to finishing.
                    deleteFile(srcDirFile);
                    migrated = true;
                } catch (Exception e) {
                    // shown to the user below
                }
                final boolean succeeded = migrated;
                // 完成回调通知
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!succeeded) {
                            Toast.makeText(PersonFileMigrateActivity.this, "数据迁移失败", Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                });
            }
        });
        executorService.shutdown();
    }

    private void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteFile(files[i]);
            }
            file.delete();//如要保留文件夹，只删除文件，请注释这行
        } else if (file.exists()) {
            file.delete();
        }
    }

    private long getTotalSizeOfFilesInDir(File file) {
        if (file.isFile())
            return file.length();
        // Sums file lengths recursively; an unreadable directory contributes 0.
        final File[] children = file.listFiles();
        long total = 0;
        if (children != null)
            for (final File child : children)
                total += getTotalSizeOfFilesInDir(child);
        return total;
    }

    private void updateMigrateProgress(long currentProgress, long total) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            // The double cast avoids integer division: 512 KiB copied of 2048 KiB gives 0.25 * 100
            // = 25, shown as "(25%)".
            int progress = (int) (currentProgress / (double)total * 100);
            mAlertDialog.setMessage("数据迁移中，请不要退出当前页面...(" + progress + "%)");
        }
    }

    private void migrateFileInternal(File srcDir, File desDir) throws IOException{
        File[] srcSubFiles = srcDir.listFiles();
        // Empty or unlistable directories create nothing at the destination, because directories
        // are only made when a file inside them is copied.
        if (srcSubFiles == null || srcSubFiles.length == 0) {
            return;
        }
        for (File subItem : srcSubFiles) {
            if (subItem.isDirectory()) {
                migrateFileInternal(subItem, new File(desDir, subItem.getName()));
            } else {
                migrateFile(subItem.getAbsolutePath(), new File(desDir, subItem.getName()).getAbsolutePath());
            }
        }
    }

    private void migrateFile(String srcPath, String desPath) throws IOException {
        File desFile = new File(desPath);
        // The copy is written under a temporary name and renamed once whole, so a copy cut short
        // is not taken for a finished one on the next run.
        File partFile = new File(desPath + ".part");
        // Existing destination files are left untouched, and their bytes are never added to the
        // progress counter.
        if (desFile.exists()) {
            return;
        }
        // 这里检测父目录是否存在，如果不存在，直接创建，不需要担心 srcFilePath 跟 desFilePath 都存在的情况
        boolean succ = true;
        File fileParentDir = desFile.getParentFile();
        if (!fileParentDir.exists()) {
            succ = fileParentDir.mkdirs();
        }
        // Short-circuiting skips file creation when the parent directory could not be made, and
        // the copy then fails, so the source is not deleted.
        succ = succ && (partFile.exists() || partFile.createNewFile());

        if (!succ) {
            throw new IOException("Cannot create " + partFile);
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(srcPath));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(partFile))) {
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            int bufferSize = -1;
            // Each pass copies up to one buffer, adds that count to the shared total and queues a
            // UI update.
            while((bufferSize = in.read(buffer, 0, READ_BUFFER_SIZE)) > 0) {
                out.write(buffer, 0, bufferSize);
                mCurrentMigrateSize += bufferSize;
                notifyProgressUpdate();
            }
            out.flush();
        }
        if (!partFile.renameTo(desFile)) {
            throw new IOException("Cannot rename " + partFile);
        }
    }

    /**
     * One Runnable is posted per chunk, and it reads the counter when it runs, so it may show a
     * later value than the chunk that queued it.
     */
    private void notifyProgressUpdate() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateMigrateProgress(mCurrentMigrateSize, mDirTotalSize);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Until the copied byte count reaches the total measured at the start, back only shows a
        // notice whose button dismisses it.
        if(mCurrentMigrateSize < mDirTotalSize) {
            AlertDialog alertDialog = new AlertDialog.Builder(PersonFileMigrateActivity.this)
                    .setMessage("数据迁移中，请不要退出当前页面...")
                    .setCancelable(false)
                    .setPositiveButton("确认", null).create();
            alertDialog.show();
        } else {
            super.onBackPressed();
        }
    }
}
