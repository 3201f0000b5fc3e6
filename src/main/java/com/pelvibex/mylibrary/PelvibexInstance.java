/*
 * Static helpers for detecting a connected Bluetooth keyboard and opening system settings screens.
 * The keyboard check goes on only when an adapter exists and is enabled. It then uses reflection
 * to query the adapter's connection state and each bonded device's isConnected, and returns true
 * on the first connected bonded device whose class matches the keyboard value. Any failure along
 * the way is printed and treated as no keyboard. The two open methods launch the matching system
 * settings screen from the given activity.
 */
package com.pelvibex.mylibrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Set;

public class PelvibexInstance {

    /**
     * 获取连接蓝牙键盘
     */
    public static boolean getConnectedBluetoolthKeyboard(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null ) {
            Log.i("BLUETOOTH", "设备不支持蓝牙");
            return false;
        }

        // 检测蓝牙功能是否开启
        if (bluetoothAdapter.isEnabled()) {
            try {
                // A null parameter list selects the no-argument method; unless the int result
                // equals STATE_CONNECTED, the method returns false without scanning any devices.
                Method connectionState = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", (Class<?>[]) null);
                connectionState.setAccessible(true);
                int state = (int)connectionState.invoke(bluetoothAdapter, (Object[]) null);
                if(state == BluetoothAdapter.STATE_CONNECTED) {
                    Log.i("BLUETOOTH", "BluetoothAdapter.STATE_CONNECTED");
                    try {
                        // Bonded devices include paired but disconnected ones, so each is checked
                        // for an active connection before its class is tested.
                        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
                        Log.i("BLUETOOTH", "devices:" + devices.size());
                        for (BluetoothDevice device : devices) {
                            Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class<?>[]) null);
                            connectionState.setAccessible(true);
                            boolean isConnected = (boolean) isConnectedMethod.invoke(device, (Object[]) null);
                            if (isConnected) {
                                Log.i("BLUETOOTH", "connected:" + device.getName());
                                Log.i("BLUETOOTH", "getDeviceClass:" + device.getBluetoothClass().getDeviceClass());
                                // 1344 为键盘类外设的设备类型
                                if (device.getBluetoothClass().getDeviceClass() == 1344) {
                                    return true;
                                }
                            }
                        }
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.i("BLUETOOTH", "蓝牙未开启");
        }
        return false;
    }
    /**
     * 打开系统蓝牙设置页面
     */
    public static void openBluetoothSetting(Activity activity){
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        // The settings screen is started from the given activity, which must be non-null.
        activity.startActivity(intent);
    }

    /*
     * 打开系统设置页面
     * */
    public static void openSetting(Activity activity){
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        activity.startActivity(intent);
    }
}
