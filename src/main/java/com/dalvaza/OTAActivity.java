/*
 * Checks a connected BLE device's firmware against an update server, then downloads, verifies,
 * unpacks and flashes new images with progress saved per device. The main button's text serves as
 * its state: a check posts the stored versions to the server, and the reply sets downloadUrl,
 * fileMD5 and newVersion. startUpdate then downloads the zip on a worker thread, compares its MD5,
 * unpacks it and collects the .bin files into updateFiles. After confirmation, MyOTAThread flashes
 * those files and saves an "OTAProgress" string after each packet, so a failed run can resume.
 * Worker threads touch the UI only through showTip, showFailedTip and setProgress, which post to
 * the UI thread.
 */
package com.dalvaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvaza.util.NetworkUtil;
import com.dalvilia.BLEManager;
import com.dalvilia.BLEOTA;
import com.dalvilia.BLEOperationList;
import com.dalvilia.BLESendPacket;
import com.dalvilia.MainUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class OTAActivity extends Activity {

    /**
     * Singleton fetched in onCreate after initView; it supplies the connected MAC that keys every
     * stored device parameter.
     */
    private BLEManager mBLEManager;
    private TextView tv_ota_update;
    private ImageView tv_ota_wenhao;
    private TextView tv_ota_tip;
    private TextView tv_ota_process;
    private TextView tv_ota_back;
    private ProgressBar pb_ota_progress;
    /**
     * Blocks the main button while a check or download runs; showFailedTip and every server
     * callback outcome set it back to true.
     */
    private boolean updateCanClick = true;

    /**
     * Stays null until a successful server reply; startUpdate reports code 1007 while it is still
     * null.
     */
    private String downloadUrl = null;
    /**
     * Server-supplied "orgfilename", used as the file name inside the device-update folder and
     * checked in downloadFile.
     */
    private String downloadFileName = null;
    /**
     * Folder whose path is the zip's path with ".zip" removed; the .bin files are listed from it
     * after unpacking.
     */
    private File unZipFile = null;
    /**
     * Filled by startUpdate and read by MyOTAThread; only files starting with BLE, Bmu or Amu are
     * actually flashed, although isOTAFile also admits Cmu and Dmu.
     */
    private List<File> updateFiles = new ArrayList<>();
    private final String[] BIN_NAMES_START = new String[]{"Amu", "Bmu", "Cmu", "Dmu", "BLE"};
    /**
     * Battery percentage read before the check; 0 gives code 1008 and values below 30 give the
     * low-battery tip.
     */
    private int nowBattery;

    /**
     * Expected hex digest from the server reply, compared with the lowercase result of
     * fileMD5(File).
     */
    private String fileMD5;
    /**
     * The button's current text is compared with these two labels to decide what a click does.
     */
    private String BUTTON_CHECKUPDATE;
    private String BUTTON_STARTUPDATE;
    private int newVersion;
    /**
     * Shown only when the server version is not newer, so the user can flash the already known
     * package anyway.
     */
    private TextView tv_ota_force_update;
    /**
     * Stops startOTATask from starting a second flash; the thread sets it on entry and clears it
     * on failure or finish.
     */
    private boolean otaStart = false;
    private MyOTAThread OTAThread;

    /**
     * Sum of packets from images already completed, so progress keeps counting across several
     * images.
     */
    private int nowCount = 0;


    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("onPause----------");
        // Asks the flashing thread to stop whenever the activity leaves the foreground or is
        // hidden.
        if (OTAThread != null)
            OTAThread.interrupt();
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("onStop----------");
        if (OTAThread != null)
            OTAThread.interrupt();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The string "null" means no saved progress; anything else is a
        // "binCode-packIndex-nowCount" record.
        String otaPStr = MainUtil.getDeviceParamsString(OTAActivity.this, mBLEManager.getConnectedMac(), "OTAProgress");
        // Only MyOTAThread writes the ",code:" form with a comma, so returning to the screen after
        // a failed flash that left progress saved resumes it automatically.
        if (tv_ota_tip.getText().toString().startsWith(getString(R.string.ota_error)+",code:") && !otaPStr.equals("null")) {
            startOTATask();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        // Keeps the screen on so the long flash runs without the device sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Labels are loaded before initView, because initView sets the button text from them.
        BUTTON_CHECKUPDATE=getResources().getString(R.string.check_update);
        BUTTON_STARTUPDATE=getResources().getString(R.string.start_updating);
        initView();
        mBLEManager = BLEManager.getInstance();
    }

    private void initView() {
        tv_ota_update = findViewById(R.id.tv_ota_update);
        tv_ota_update.setText(BUTTON_CHECKUPDATE);
        tv_ota_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!updateCanClick) {
                    return;
                }
                if (tv_ota_update.getText().toString().equals(BUTTON_CHECKUPDATE)) {
                    // Without a fully initialised BLE connection, a dialog offers to open the
                    // device search screen instead.
                    if (!mBLEManager.isAllInit()) {
                        showBTConnectDialog();
                        return;
                    }
                    // The battery read and server check run off the UI thread; the button stays
                    // disabled until the callback or a failure re-enables it.
                    new Thread() {
                        @Override
                        public void run() {
                            nowBattery = mBLEManager.getBattery();
                            checkUpdate();
                        }
                    }.start();
                    updateCanClick = false;
                } else if (tv_ota_update.getText().toString().equals(BUTTON_STARTUPDATE)) {
                    updateCanClick = false;
                    startUpdate();
                }
            }
        });

        tv_ota_wenhao = findViewById(R.id.tv_ota_wenhao);
        tv_ota_wenhao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(OTAActivity.this)
                        .setTitle(R.string.ota_app_tiptitle)
                        .setMessage(R.string.ota_app_tip)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
                alertDialog.show();
            }
        });

        tv_ota_tip = findViewById(R.id.tv_ota_tip);
        tv_ota_process = findViewById(R.id.tv_ota_process);
        tv_ota_back = findViewById(R.id.tv_ota_back);
        tv_ota_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pb_ota_progress = findViewById(R.id.pb_ota_progress);

        tv_ota_force_update = findViewById(R.id.tv_ota_force_update);
        // Hides itself and starts the download with the URL and MD5 from the last server reply,
        // bypassing the version comparison.
        tv_ota_force_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_ota_force_update.setVisibility(View.INVISIBLE);
                updateCanClick=false;
                startUpdate();
            }
        });
        tv_ota_force_update.setVisibility(View.INVISIBLE);
    }

    private void showBTConnectDialog() {
        new AlertDialog.Builder(OTAActivity.this)
                .setMessage(R.string.bt_notconnect)
                .setPositiveButton(R.string.bt_notconnect_connect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startActivity(new Intent(OTAActivity.this, BLESerachActivity.class));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create().show();
    }

    private void checkUpdate() {
        // Runs on a worker thread; (0, 100) resets the bar without showing the count text.
        setProgress(0, 100);
        showTip(getResources().getString(R.string.get_firmware_version));
        String deviceAddr=mBLEManager.getConnectedMac();
        int versionBle = MainUtil.getDeviceParamsInt(OTAActivity.this, deviceAddr, "versionBle");
        int versionA = MainUtil.getDeviceParamsInt(OTAActivity.this, deviceAddr, "versionA");
        int versionB = MainUtil.getDeviceParamsInt(OTAActivity.this, deviceAddr, "versionB");
        System.out.println("BLE:" + versionBle+",A:"+versionA+",B:"+versionB);

        // Sums the three stored versions into one number, which is compared with the server "ver",
        // e.g. BLE 3 + A 5 + B 2 = 10.
        int versionReal=versionBle + versionA + versionB;
        String hwSN=MainUtil.getDeviceParamsString(OTAActivity.this, mBLEManager.getConnectedMac(),"serial");
        int versionBootBle=MainUtil.getDeviceParamsInt(OTAActivity.this, deviceAddr, "versionBootBle");
        int versionBootA=MainUtil.getDeviceParamsInt(OTAActivity.this, deviceAddr, "versionBootA");
        // Both stored boot versions must be nonzero; otherwise the check stops with code 1001 and
        // the button stays on "check update".
        if(versionBootBle==0||versionBootA==0){
            showFailedTip(getString(R.string.ota_error)+" code:1001",BUTTON_CHECKUPDATE);
            return;
        }
        updateNetwork(versionReal,hwSN,versionA,versionBootA,versionBle,versionBootBle);
    }

    private void updateNetwork(final int versionReal,String hwSN,int versionA,int versionBootA,int versionBle,int versionBootBle) {
        showTip(getResources().getString(R.string.check_latest_version));
        NetworkUtil networkUtil = new NetworkUtil();
        HashMap<String, Object> params = new HashMap<>();
        // Request body carrying the query type, device serial, summed version, boot and
        // application versions, and app id.
        JSONObject json=new JSONObject();
        try {
            json.put("q","new_rom");
            json.put("dbg_mod","0");

            json.put("hw_sn",hwSN);
            json.put("hw_ver",versionReal);
            json.put("imu_b",versionBootA);
            json.put("imu_a",versionA);
            json.put("ble_b",versionBootBle);
            json.put("ble_a",versionBle);

            json.put("app_id", 611);
            // Removes the dots and parses the digits, so "1.4.2" becomes 142.
            json.put("app_ver", Integer.parseInt("1.4.2".replace(".","")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole JSON text is passed as a single parameter under this key.
        params.put("ONLYSENDWITHOUTKEYS",json.toString());

        networkUtil.setOnDataLoadListener(new NetworkUtil.OnDataLoadListener() {
            @Override
            public void getData(JSONObject result, String body, boolean ok) {
                System.out.println("update:" + result);
                if (ok) {

                    // Battery is judged only after a successful reply, so a low battery still
                    // leaves downloadUrl unchanged.
                    if(nowBattery==0){
                        showTip(getString(R.string.ota_error)+" code:1008");
                    }else if(nowBattery<30){
                        showTip(getString(R.string.low_battery)+"("+nowBattery+"%),"+getString(R.string.try_after_charging));
                    }else {
                        System.out.println("version:" + versionReal);

                        try {
                            System.out.println("data:" + result.toString());
                            // Only the first entry of the "ls" array is used; its "ver", "aid",
                            // "orgfilename" and "md5" fields feed the download.
                            JSONObject jsonO=result.getJSONArray("ls").getJSONObject(0);
                            newVersion=Integer.parseInt(jsonO.getString("ver"));
                            downloadUrl = "https://updates.example/?attach-download-" + jsonO.getString("aid") + ".html";
                            downloadFileName = jsonO.getString("orgfilename");
                            fileMD5 = jsonO.getString("md5");
                            // E.g. a server version of 12 against a local sum of 10 switches the
                            // button to "start updating"; 10 or less offers the force button
                            // instead, which relies on downloadUrl having been set just above.
                            if (newVersion > versionReal) {
                                showFailedTip(getResources().getString(R.string.get_the_newversion) + newVersion, BUTTON_STARTUPDATE);
                            } else {
                                showTip(getResources().getString(R.string.no_newversion));
                                tv_ota_force_update.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            // Any missing field or unparsable "ver" ends here; fields assigned
                            // before the failure keep their new values.
                            showTip(getString(R.string.ota_error) + " code:1003");
                        }
                    }
                } else {
                    // On a failed request the body text is shown as the error code.
                    showTip(getString(R.string.ota_error) + " code:" + body);
                }


                updateCanClick = true;
            }
        });
        networkUtil.setParams(NetworkUtil.HTTPPOST_NETWORK, "https://updates.example/q2.php", NetworkUtil.JSON, params);
        networkUtil.execute();
    }

    private void startUpdate() {
        if (downloadUrl != null) {
            showTip(getResources().getString(R.string.start_download_version));
            new Thread() {
                @Override
                public void run() {
                    // downloadFile blocks while polling, which is why this runs on its own thread.
                    File zipFile = downloadFile();
                    System.out.println("download:" + (zipFile != null ? zipFile.getAbsolutePath() : null));
                    // A mismatching zip is deleted, because downloadFile would otherwise reuse the
                    // existing file on the next attempt.
                    if (zipFile != null && !fileMD5.equals(fileMD5(zipFile))) {
                        showFailedTip(getString(R.string.ota_error) + " code:1004", BUTTON_STARTUPDATE);
                        zipFile.delete();
                        return;
                    }
                    if (zipFile != null) {
                        showTip(getResources().getString(R.string.start_unzip));
                        // E.g. ".../device-update/fw.zip" gives the folder ".../device-update/fw".
                        unZipFile = new File(zipFile.getAbsolutePath().replace(".zip", ""));
                        if (unZipFile.exists()) {
                            // A folder is deleted only when empty, so an earlier attempt's files go
                            // first.
                            if (unZipFile.isDirectory()) {
                                for (File old : unZipFile.listFiles()) {
                                    old.delete();
                                }
                            }
                            unZipFile.delete();
                        }
                        unZipFile.mkdir();
                        // Entries are unpacked into the zip's parent folder, so the images are
                        // found only if the zip holds them under a top-level folder with the zip's
                        // own name; otherwise the just-created folder stays empty.
                        boolean isUnzipOK = unpackZip(zipFile, zipFile.getParentFile().getAbsolutePath() + "/");

                        // Cleared so files from an earlier attempt are never flashed again.
                        updateFiles.clear();
                        if (isUnzipOK) {
                            System.out.println("unZipFile:" + unZipFile.getAbsolutePath());
                            for (File f : unZipFile.listFiles()) {
                                System.out.println(f.getAbsolutePath());
                                if (isOTAFile(f.getName())) {
                                    updateFiles.add(f);
                                }
                            }
                            // The confirmation dialog must be built on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showOTADialog();
                                }
                            });
                        } else {
                            showFailedTip(getString(R.string.ota_error) + " code:1005", BUTTON_STARTUPDATE);
                        }

                    } else {
                        showFailedTip(getString(R.string.ota_error) + " code:1006", BUTTON_STARTUPDATE);
                    }

                }
            }.start();
        } else {
            showFailedTip(getString(R.string.ota_error) + " code:1007", BUTTON_CHECKUPDATE);
        }
    }

    private File downloadFile() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));

        // Downloads go to an app-specific external folder named device-update.
        File fileDir = new File(getExternalFilesDir(null), "device-update");
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }
        File downloadFile = new File(fileDir, downloadFileName);
        // A server-supplied name that resolves outside fileDir, e.g. through "..", yields null,
        // which startUpdate reports as code 1006.
        try {
            if (!downloadFile.getCanonicalPath()
                    .startsWith(fileDir.getCanonicalPath() + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // An existing file is returned without downloading; its MD5 is still checked by
        // startUpdate.
        if (downloadFile.exists()) {
            return downloadFile;
        }
        request.setDestinationUri(Uri.fromFile(downloadFile));
        final DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        long taskId = dm.enqueue(request);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(taskId);
        int loopCount = 0;
        // Poll the download status every 500 ms until it succeeds or fails. Only polls that find no
        // such download count, so one that stays gone for about 10 seconds is taken as failed.
        while (loopCount < 20) {
            Cursor c = dm.query(query);
            if (c.moveToFirst()) {
                // Paused, pending and running states keep polling without counting toward the
                // limit.
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_RUNNING:
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        c.close();
                        return downloadFile;
                    case DownloadManager.STATUS_FAILED:
                        c.close();
                        return null;
                }
            } else {
                loopCount++;
            }
            c.close();

            try {
                // An interrupt is only printed here, and polling continues.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    private String fileMD5(File file) {
        try {
            FileInputStream in = new FileInputStream(file);
            MessageDigest digester = MessageDigest.getInstance("MD5");
            // Reads the file in 10 MB chunks and feeds each chunk to the digest.
            byte[] bytes = new byte[1024 * 1024 * 10];
            int byteCount;
            while ((byteCount = in.read(bytes)) > 0) {
                digester.update(bytes, 0, byteCount);
            }
            in.close();
            bytes = digester.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Masks each byte to 0–255 and pads to two lowercase hex digits, e.g. 0x0A gives
                // "0a", so the result always has 32 characters.
                int v = bytes[i] & 0xFF;
                if (v < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(v));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Writes each file entry to path + entry name; any IOException aborts and returns false, which
     * startUpdate reports as code 1005.
     */
    private boolean unpackZip(File file, String path) {
        InputStream is;
        ZipInputStream zis;
        try {
            String filename;
            is = new FileInputStream(file);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();

                // Skip entries that would be written outside the target directory
                if (!new File(path + filename).getCanonicalPath()
                        .startsWith(new File(path).getCanonicalPath() + File.separator)) {
                    continue;
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    File fmd = new File(path + filename);
                    fmd.mkdirs();
                    continue;
                }

                // startUpdate already created the top-level folder, so files inside it can be
                // written even when the zip lists no directory entry for it.
                FileOutputStream fout = new FileOutputStream(path + filename);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
        } catch (IOException e) {
            System.out.println("exception:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * E.g. "Amu-12.bin" passes, while "Amu-12.txt" and "readme.bin" do not.
     */
    private boolean isOTAFile(String name) {
        if (!name.endsWith(".bin"))
            return false;
        for (String s : BIN_NAMES_START) {
            if (name.startsWith(s))
                return true;
        }
        return false;
    }

    private void showOTADialog() {
        new AlertDialog.Builder(OTAActivity.this)
                .setMessage(getResources().getString(R.string.startota_alert))
                .setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startOTATask();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelling restores the "start updating" label and re-enables the button
                        // without downloading again.
                        showFailedTip(getResources().getString(android.R.string.cancel), BUTTON_STARTUPDATE);
                    }
                }).create().show();
    }

    private void startOTATask() {
        // Ignores repeat calls while a flash is running, e.g. a resume from onResume during an
        // active run.
        if (otaStart) {
            return;
        }
        showTip(getResources().getString(R.string.start_update));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Update and back are hidden during the flash; a failure restores back, and
                // success restores both.
                tv_ota_update.setVisibility(View.GONE);
                tv_ota_back.setVisibility(View.GONE);
            }
        });
        OTAThread = new MyOTAThread();
        OTAThread.start();
    }

    private class MyOTAThread extends Thread {
        @Override
        public void run() {
            otaStart = true;
            // A new run counts from 0; a resumed one takes the saved total below.
            nowCount = 0;
            List<BLEOTA> bleOTAs = new ArrayList<>();
            // Images are queued BLE first, then Bmu, then Amu; the flash loop walks the list
            // backwards, so the order is Amu, Bmu, BLE, and allCount sums their packet counts.
            int allCount = 0, versionA = 0, versionB = 0, versionBLE = 0;
            for (File file : updateFiles) {
                if (file.getName().startsWith("BLE")) {
                    boolean encrypt=file.getName().endsWith("encrypt.bin");
                    BLEOTA bleOTA = new BLEOTA(file.getAbsolutePath(), 2,encrypt);
                    allCount += bleOTA.getAllPacketsNum();
                    bleOTAs.add(bleOTA);
                    // Version comes from the file name, e.g. "BLE-7.bin" gives 7 and
                    // "BLE-7-encrypt.bin" gives 7 with encryption on; with several files of one
                    // prefix, all are flashed and the last parsed version is kept.
                    versionBLE = Integer.parseInt(file.getName().replace("BLE-", "").replace(encrypt?"-encrypt.bin":".bin",""));
                }
            }

            for (File file : updateFiles) {
                if (file.getName().startsWith("Bmu")) {
                    boolean encrypt=file.getName().endsWith("encrypt.bin");
                    BLEOTA bleOTA = new BLEOTA(file.getAbsolutePath(), 1,encrypt);
                    allCount += bleOTA.getAllPacketsNum();
                    bleOTAs.add(bleOTA);
                    versionB = Integer.parseInt(file.getName().replace("Bmu-", "").replace(encrypt?"-encrypt.bin":".bin",""));
                }
            }
            for (File file : updateFiles) {
                if (file.getName().startsWith("Amu")) {
                    boolean encrypt=file.getName().endsWith("encrypt.bin");
                    BLEOTA bleOTA = new BLEOTA(file.getAbsolutePath(), 0,encrypt);
                    allCount += bleOTA.getAllPacketsNum();
                    bleOTAs.add(bleOTA);
                    versionA = Integer.parseInt(file.getName().replace("Amu-", "").replace(encrypt?"-encrypt.bin":".bin",""));
                }
            }
            System.out.println("allCount:" + allCount);
            // Devices whose stored boot version A is 9 or lower take the old-boot path in
            // startOTA.
            boolean oldBoot=MainUtil.getDeviceParamsInt(OTAActivity.this, mBLEManager.getConnectedMac(),"versionBootA")<=9;
            String otaPStr = MainUtil.getDeviceParamsString(OTAActivity.this, mBLEManager.getConnectedMac(), "OTAProgress");

            int startBinCode = -1;
            int startNowCount = -1;
            int startPackIndex = -1;

            // Saved progress has the form "binCode-packIndex-nowCount"
            if (!otaPStr.equals("null")) {
                try {
                    // E.g. "1-340-1200" gives bin code 1, packet index 340 and count 1200; if
                    // parsing fails partway, fields already parsed keep their values.
                    startBinCode = Integer.parseInt(otaPStr.split("-")[0]);
                    startPackIndex = Integer.parseInt(otaPStr.split("-")[1]);
                    startNowCount = Integer.parseInt(otaPStr.split("-")[2]);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            File logFile=new File("/sdcard/Android/data/com.dalvaza061/files/updateData.txt");
            logFile.delete();
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (int i = bleOTAs.size() - 1; i >= 0; i--) {
                final BLEOTA bleOTA = bleOTAs.get(i);

                if (startBinCode != -1) {
                    // While resuming, images before the one whose bin code matches the saved code
                    // are skipped as already done.
                    if (bleOTA.getBinCode() != startBinCode) {
                        continue;
                    }
                }

                // The saved running total is restored only once, for the first image flashed.
                // startBinCode is then cleared so later images are not skipped.
                if (startBinCode != -1) {
                    nowCount = startNowCount;
                    startBinCode = -1;
                }


                final int finalAllCount = allCount;
                // startPackIndex is -1 on a fresh start or the saved index when resuming the first
                // image.
                int result = bleOTA.startOTA(new BLEOTA.ProcessListener() {
                    @Override
                    public void process(int now, int total) {
                        // E.g. with nowCount 1200 and total 500, packet 0 shows 1201, and the last
                        // packet (now 499) raises nowCount to 1700.
                        int nowP = nowCount + now + 1;
                        if (now + 1 == total) {
                            nowCount = nowCount + total;
                        }
                        System.out.println("progress:" + nowP);
                        setProgress(nowP, finalAllCount);
                        // Saved after every packet, so the record always holds the latest packet
                        // index and running total for resuming.
                        MainUtil.setDeviceParam(OTAActivity.this, mBLEManager.getConnectedMac(), "OTAProgress", bleOTA.getBinCode() + "-" + now + "-" + nowCount);
                    }
                },oldBoot,startPackIndex);

                if (result != 0) {
                    // The ",code:" form is what onResume looks for to resume automatically.
                    showFailedTip(getString(R.string.ota_error) + ",code:" + result, BUTTON_STARTUPDATE);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_ota_back.setVisibility(View.VISIBLE);
                        }
                    });
                    // Result 3004 clears the saved progress so the next attempt starts from the
                    // beginning; other failures keep it for resuming.
                    if (result == 3004) {
                        MainUtil.setDeviceParam(OTAActivity.this, mBLEManager.getConnectedMac(), "OTAProgress", "null");
                    }
                    otaStart = false;
                    return;
                }

                // Only the first image resumes mid-file; every later image starts from its first
                // packet.
                startPackIndex = -1;

            }

            // Stored versions are replaced with those parsed from the flashed files, and any
            // prefix without a file is stored as 0.
            MainUtil.setDeviceParam(OTAActivity.this, mBLEManager.getConnectedMac(), "versionBle", versionBLE);
            MainUtil.setDeviceParam(OTAActivity.this, mBLEManager.getConnectedMac(), "versionA", versionA);
            MainUtil.setDeviceParam(OTAActivity.this, mBLEManager.getConnectedMac(), "versionB", versionB);
            MainUtil.setDeviceParam(OTAActivity.this, mBLEManager.getConnectedMac(), "OTAProgress", "null");



            // Sends a reboot command, and when it completes reports success and restores the
            // buttons on the UI thread.
            BLESendPacket.getInstance().sendWithResult(BLEOperationList.getRebootBytes(2), true, new BLESendPacket.RunCommadnEndListener() {
                @Override
                public void commandRunEnd(byte[] code, byte[] result) {

                    showTip(getResources().getString(R.string.ota_ok));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_ota_update.setVisibility(View.VISIBLE);
                            tv_ota_update.setText(BUTTON_CHECKUPDATE);
                            tv_ota_back.setVisibility(View.VISIBLE);
                            otaStart = false;
                        }
                    });
                }
            });
            // Cleared as soon as the reboot is sent; the callback clears it again later.
            otaStart = false;

        }
    }

    /**
     * Safe to call from any thread, since the text change is posted to the UI thread.
     */
    private void showTip(final String tip) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_ota_tip.setText(tip);
            }
        });
    }

    /**
     * Also relabels the button, which decides what the next click does, and re-enables clicking.
     */
    private void showFailedTip(final String tip, final String btnName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_ota_tip.setText(tip);
                tv_ota_update.setText(btnName);
                updateCanClick = true;
            }
        });
    }

    private void setProgress(final int now, final int all) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The count text shows only for positive values and hides again once now reaches
                // all.
                if (now > 0) {
                    tv_ota_process.setVisibility(View.VISIBLE);
                    tv_ota_process.setText(now + "/" + all);
                }
                pb_ota_progress.setMax(all);
                // Animated setProgress(int, boolean) needs API 24, so M and older use the plain
                // call.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                    pb_ota_progress.setProgress(now);
                else
                    pb_ota_progress.setProgress(now, true);
                if (now == all) {
                    tv_ota_process.setVisibility(View.GONE);
                }
            }
        });
    }

}
