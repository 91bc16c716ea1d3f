/*
 * Stores one printer entry: the Printer object with its connection flags, plus descriptive fields
 * that are only stored and returned. Three reset paths differ: initialize drops the references
 * without touching the printer, disconnect ends the link but keeps the object, and dispose does
 * both.
 */
package com.android.psb.device.print.usb.KpPrinterServer4MINT;

import android.graphics.drawable.Drawable;

import com.pelribex.printer.Printer;

public class PrinterItem {
    public Printer mPrinter = null;
    public boolean mConnected = false;
	public boolean mAutoStatusBack = false;
	private String mDeviceName;
	private String mExtName;
	private String mManufacturer;
	private String mModel;
	private int mType;
	private Drawable mTypeIcon;

	/**
	 * Resets the fields without calling disconnect, so a connected Printer that is referenced only
	 * here is left open.
	 */
	public void initialize() {
		mPrinter = null;
		mConnected = false;
		mAutoStatusBack = false;
	}

	/**
	 * With mPrinter null, this does nothing, and mConnected keeps its old value even if it was
	 * true.
	 */
	public void disconnect() {
		if(mPrinter != null) {
			mPrinter.disconnect();
			mConnected = false;
		}
	}

	/**
	 * Disconnects before clearing the reference, because a Printer set to null first could no
	 * longer be disconnected through this item.
	 */
	public void dispose() {
		disconnect();
		mPrinter = null;
		mConnected = false;
		mAutoStatusBack = false;
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	public void setDeviceName(String deviceName) {
		this.mDeviceName = deviceName;
	}

	public String getExtName() {
		return mExtName;
	}

	public void setExtName(String extName) {
		this.mExtName = extName;
	}

	public String getManufacturer() {
		return mManufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.mManufacturer = manufacturer;
	}

	public String getModel() {
		return mModel;
	}

	public void setModel(String model) {
		this.mModel = model;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public Drawable getTypeIcon() {
		return mTypeIcon;
	}

	public void setTypeIcon(Drawable typeIcon) {
		this.mTypeIcon = typeIcon;
	}
}
