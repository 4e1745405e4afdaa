/*
 * Fronts a fingerprint device and its matching routines by forwarding to one GfpAlgorithmApp built
 * in the constructor. The held mBluetoothAdapter picks the transport: when it is non-null, device
 * commands go through mBtService.gfpBtSend, and only while mBtService.mState equals
 * STATE_CONNECTED; when it is null they go through gfpFtdiSend. A device command passes a command
 * code, two parameter bytes, a reply code and optional payload data, and returns nothing. The sys*
 * methods report link state or run local template and match routines behind null-argument guards.
 */
package com.zenvozo.verify;

import android.content.Context;
import android.os.Handler;

public class GfpInterface
{
	/**
	 * Compared against mBtService.mState, so it must equal the value the Bluetooth service stores
	 * once a link is up.
	 */
	public static final int STATE_CONNECTED = 3;
	
	public Context m_Context;
    public GfpAlgorithmApp CGfpArithApp;
    
	public static final int SENSOR_FPC1011	= 0;
    public static final int SENSOR_TCS1		= 1;
    public static final int SENSOR_TCS2		= 2;
    public static final int SENSOR_FPC1020	= 3;
    
    /**
     * Passed only as the fourth (reply-code) argument, so fpiGetFeature and fpiGetTemplate send
     * the same GFPGetFeature command but mark the request differently.
     */
    public final byte APPGetFeature= (byte) 0xA4;
    public final byte APPGetTemplate= (byte) 0xA5;
    
    /**
     * Sent as the first argument to gfpBtSend or gfpFtdiSend; most commands also pass the same
     * code as the reply code.
     */
    public final byte GFPGetDevVer= (byte) 0xB0;
    public final byte GFPGetDevSN= (byte) 0xB1;
    public final byte GFPSetDevSN= (byte) 0xB2;
    public final byte GFPGetImage= (byte) 0xB3;
    public final byte GFPGetFeature= (byte) 0xB4;
    public final byte GFPGetTemplate= (byte) 0xB5;
    public final byte GFPDevVerify= (byte) 0xB6;
    public final byte GFPSearchMatch= (byte) 0xB7;
    public final byte GFPCheckFinger= (byte) 0xB8;
    public final byte GFPDataEncrypt= (byte) 0xB9;
    public final byte GFPDataDecrypt= (byte) 0xBA;
    public final byte GFPGetTPTCnt= (byte) 0xBB;
    public final byte GFPDeleteTPT= (byte) 0xBC;
    public final byte GFPSetBtName= (byte) 0xBD;
    public final byte GFPSetSleepTime= (byte) 0xBE;
    
    /**
     * The Handler is not kept here; it is handed to GfpAlgorithmApp along with the context.
     */
    public GfpInterface(final Context context,final Handler nHandler)
    {
        m_Context = context;
        CGfpArithApp = new GfpAlgorithmApp(context, nHandler);
    }
    
    /**
     * Opens Bluetooth only when no adapter is held yet; with an adapter already present it returns
     * false without trying, so false does not by itself mean the open failed.
     */
    public boolean fpiOpenBT()
    { 
    	if(CGfpArithApp.mBluetoothAdapter == null)
    		return CGfpArithApp.gfpOpenBT();
    		
    	return false;   		
    }
    
    /**
     * Judges "opened" only by whether the adapter reference is non-null, not by asking the adapter
     * whether it is enabled.
     */
    public boolean sysCheckBTOpened()
    {    
        if(CGfpArithApp.mBluetoothAdapter == null)
        	return false;
        	
        return true;

    }
    
    
    public boolean sysCheckBTConnected()
    {
        if(CGfpArithApp.mBluetoothAdapter == null)
        	return false;
        
        // mBtService is dereferenced whenever an adapter exists, so it must be set up alongside
        // mBluetoothAdapter.
        if(CGfpArithApp.mBtService.mState != STATE_CONNECTED)
        	return false;
        
        return true;
    }
    
    

    /**
     * The USB state is the accessory_attached flag of the UART interface; with no UART interface
     * it reports false.
     */
    public boolean sysCheckUSBConnected()
    {
        if(CGfpArithApp.uartInterface!=null)
        {   
            return CGfpArithApp.uartInterface.accessory_attached;
        }
        
        return false;
    }
    
    
    
    /**
     * Closes Bluetooth only while no link is connected; a connected link is left open and the call
     * does nothing.
     */
    public void sysCloseBT()
    {
        if(CGfpArithApp.mBluetoothAdapter == null)
        	return;
       	
        if(CGfpArithApp.mBtService.mState != STATE_CONNECTED)
        	CGfpArithApp.gfpCloseBT();
    }
    
    

    /**
     * Returns -1 when no adapter is held and 0 when already connected, otherwise the result of
     * gfpConnectBT.
     */
    public int fpiConnectBT(final String address)
    {  	
        if(CGfpArithApp.mBluetoothAdapter == null)
        	return -1;
               
        if(CGfpArithApp.mBtService.mState == STATE_CONNECTED)
        	return 0;       
        
        return CGfpArithApp.gfpConnectBT(address);              
    }
    
    
    public void fpiDisconnectBT()
    {
        if(CGfpArithApp.mBluetoothAdapter == null)
        	return;
        
        CGfpArithApp.gfpDisconnectBT();
        
    }


    public void sysExit()
    {    
        CGfpArithApp.gfpExit();
    }
    
    
    public void sysOnResume()
    {    
        CGfpArithApp.gfpOnResume();
    }

    /**
     * Builds one template from three feature captures; if any of the three is null it returns null
     * without calling the algorithm.
     */
    public byte[] sysGenTemplate(final byte[] featurea, final byte[] featureb, final byte[] featurec)
    {
    	if((featurea == null) || (featureb == null) || (featurec == null))
    		return null;
    	
        return CGfpArithApp.gfpGetTemplate(featurea, featureb, featurec);
    }
    
    /**
     * As in the other device commands, when an adapter exists but the link is not connected the
     * request is dropped silently, with no error or return value.
     */
    public void fpiGetVersion()
    {
        if(CGfpArithApp.mBluetoothAdapter != null)
        {
        	if(CGfpArithApp.mBtService.mState == STATE_CONNECTED)
        	{
            	CGfpArithApp.mBtService.gfpBtSend(GFPGetDevVer, (byte)0x00, (byte)0x00,GFPGetDevVer, null);
        	}
        }
        else
        {
            CGfpArithApp.gfpFtdiSend(GFPGetDevVer, (byte)0x00, (byte)0x00,GFPGetDevVer, null);
        }       
    }

    public void fpiCheckFinger()
    {
        if(CGfpArithApp.mBluetoothAdapter != null)
        {
        	if(CGfpArithApp.mBtService.mState == STATE_CONNECTED)
        	{
            	CGfpArithApp.mBtService.gfpBtSend(GFPCheckFinger, (byte)0x00, (byte)0x00,GFPCheckFinger, null);
        	}
        }
        else
        {
        	CGfpArithApp.gfpFtdiSend(GFPCheckFinger, (byte)0x00, (byte)0x00,GFPCheckFinger, null);
        }
    }
 
    /**
     * A timeout of 0 becomes 0x0F (15). The value is cast to a byte, so only its low 8 bits reach
     * the device, e.g. 300 is sent as 44.
     */
    public void fpiGetImage(int timeOut)
    {
        if(timeOut == 0)
        	timeOut = 0x0F;
        
        if(CGfpArithApp.mBluetoothAdapter != null)
        {
        	if(CGfpArithApp.mBtService.mState == STATE_CONNECTED)
        	{
            	CGfpArithApp.mBtService.gfpBtSend(GFPGetImage, (byte)timeOut, (byte)0x00,GFPGetImage, null);
        	}
        }
        else
        {    	
            CGfpArithApp.gfpFtdiSend(GFPGetImage, (byte)timeOut, (byte)0x00,GFPGetImage, null);
        }   
    
	}
    
    /**
     * Sends GFPGetFeature with reply code APPGetFeature; fpiGetDevFTR sends the same command with
     * reply code GFPGetFeature.
     */
    public void fpiGetFeature(int timeOut)
    {
        if(timeOut == 0)
        	timeOut = 0x0F;
        
        if(CGfpArithApp.mBluetoothAdapter != null)
        {
        	if(CGfpArithApp.mBtService.mState == STATE_CONNECTED)
        	{
            	CGfpArithApp.mBtService.gfpBtSend(GFPGetFeature, (byte)timeOut, (byte)0x00,APPGetFeature, null);
        	}
        }
        else
        {    	
            CGfpArithApp.gfpFtdiSend(GFPGetFeature, (byte)timeOut, (byte)0x00,APPGetFeature, null);
        }  
    }

    /**
     * Uses the GFPGetFeature command, not GFPGetTemplate, and only the APPGetTemplate reply code
     * tells it apart from fpiGetFeature.
     */
    public void fpiGetTemplate(int timeOut)
    {
        if(timeOut == 0)
        	timeOut = 0x0F;
        
        if(CGfpArithApp.mBluetoothAdapter != null)
        {
        	if(CGfpArithApp.mBtService.mState == STATE_CONNECTED)
        	{
            	CGfpArithApp.mBtService.gfpBtSend(GFPGetFeature, (byte)timeOut, (byte)0x00,APPGetTemplate, null);
        	}
        }
        else
        {    	
            CGfpArithApp.gfpFtdiSend(GFPGetFeature, (byte)timeOut, (byte)0x00,APPGetTemplate, null);
        }
    }
       
    public void fpiGetDevFTR(int timeOut)
    {    	
        if(timeOut == 0)
        	timeOut = 0x0F;
        
        if(CGfpArithApp.mBluetoothAdapter != null)
        {
        	if(CGfpArithApp.mBtService.mState == STATE_CONNECTED)
        	{
            	CGfpArithApp.mBtService.gfpBtSend(GFPGetFeature, (byte)timeOut, (byte)0x00, GFPGetFeature, null);
        	}
        }
        else
        {    	
             CGfpArithApp.gfpFtdiSend(GFPGetFeature, (byte)timeOut, (byte)0x00, GFPGetFeature, null);           	
           	
        }
    }
     
    /**
     * The template index travels in the second parameter byte, so it is cut to its low 8 bits like
     * the timeout.
     */
    public void fpiGetDevTPT(int timeOut, int index)
    {
        if(timeOut == 0)
        	timeOut =0x0F;
        
        if(CGfpArithApp.mBluetoothAdapter != null)
        {
        	if(CGfpArithApp.mBtService.mState == STATE_CONNECTED)
        	{
            	CGfpArithApp.mBtService.gfpBtSend(GFPGetTemplate, (byte)timeOut, (byte)index, GFPGetTemplate, null);
        	}
        }
        else
        {    	
            CGfpArithApp.gfpFtdiSend(GFPGetTemplate, (byte)timeOut, (byte)index,GFPGetTemplate, null);
        }
    }
     
    /**
     * Returns -1 for a null feature, otherwise whatever gfpOneMatch returns.
     */
    public int sysOneMatch(final byte[] featurea, final byte[] featureb)
    {
    	if((featurea == null) || (featureb == null))
    		return -1;
    	
        return CGfpArithApp.gfpOneMatch(featurea, featureb);
    }
    
    public int sysSearchMatch(int ValCount, final byte[] sourceTpt, final byte[] sourceCnt, final int[] mi)
    {
    	if((sourceTpt == null) || (sourceCnt == null)|| (mi == null))
    		return -1;
    	
    	// A ValCount of 0 or above 15000 returns -1 before the search runs, the same value used
    	// for null arrays.
    	if((ValCount > 15000) || (ValCount == 0))
    		return -1;
    		
        return CGfpArithApp.gfpSearchMatch(ValCount, sourceTpt, sourceCnt, mi);
    }
    
    
    public byte[] sysGetBmpHeader(int height)
    {    
        // The native header comes back as a hex string and is turned into raw bytes through
        // CDataTrans.
        return CGfpArithApp.CDataTrans.hexStringToBytes(CGfpArithApp.mGfpVerifyIntf.FPGetBmpHeader(height));
    }
    
    
    public void fpiGetTPTCnt()
    { 
        if(CGfpArithApp.mBluetoothAdapter != null)
        {
        	if(CGfpArithApp.mBtService.mState == STATE_CONNECTED)
        	{
            	CGfpArithApp.mBtService.gfpBtSend(GFPGetTPTCnt, (byte)0x00, (byte)0x00,GFPGetTPTCnt, null);
        	}
        }
        else
        {
            CGfpArithApp.gfpFtdiSend(GFPGetTPTCnt, (byte)0x00, (byte)0x00,GFPGetTPTCnt, null);
        }
    }
    
    /**
     * The index goes in the second parameter byte and the first stays 0, the reverse of the
     * template-read layout, where the first byte carries the timeout.
     */
    public void fpiDeleteTPT(int index)
    {
        if(CGfpArithApp.mBluetoothAdapter != null)
        {
        	if(CGfpArithApp.mBtService.mState == STATE_CONNECTED)
        	{
            	CGfpArithApp.mBtService.gfpBtSend(GFPDeleteTPT, (byte)0x00, (byte)index,GFPDeleteTPT, null);
        	}
        }
        else
        {
            CGfpArithApp.gfpFtdiSend(GFPDeleteTPT, (byte)0x00, (byte)index,GFPDeleteTPT, null);
        }    
    }
    
    public void fpiDevVerify()
    {
        if(CGfpArithApp.mBluetoothAdapter != null)
        {
        	if(CGfpArithApp.mBtService.mState == STATE_CONNECTED)
        	{
            	CGfpArithApp.mBtService.gfpBtSend(GFPDevVerify, (byte)0x00, (byte)0x00,GFPDevVerify, null);
        	}
        }
        else
        {
            CGfpArithApp.gfpFtdiSend(GFPDevVerify, (byte)0x00, (byte)0x00,GFPDevVerify, null);
        }
    }
    
    public void fpiSearchMatch(int timeOut)
    {   
        if(timeOut == 0)
        	timeOut = 0x0F;
        
        if(CGfpArithApp.mBluetoothAdapter != null)
        {
        	if(CGfpArithApp.mBtService.mState == STATE_CONNECTED)
        	{
            	CGfpArithApp.mBtService.gfpBtSend(GFPSearchMatch, (byte)timeOut, (byte)0x00, GFPSearchMatch, null);
        	}
        }
        else
        {
            CGfpArithApp.gfpFtdiSend(GFPSearchMatch, (byte)timeOut, (byte)0x00, GFPSearchMatch, null);
        }
    }
    
    public void fpiSetDevSN(final String sn)  
    {
        if(sn == null)
        	return;  
        
        // getBytes() uses the platform default charset, so the bytes sent depend on that setting
        // for non-ASCII serials.
        byte[] data = sn.getBytes();
        
        if(CGfpArithApp.mBluetoothAdapter != null)
        {
        	if(CGfpArithApp.mBtService.mState == STATE_CONNECTED)
        	{
            	CGfpArithApp.mBtService.gfpBtSend(GFPSetDevSN, (byte)0x00, (byte)0x00, GFPSetDevSN, data);
        	}
        }
        else
        {
            CGfpArithApp.gfpFtdiSend(GFPSetDevSN, (byte)0x00, (byte)0x00, GFPSetDevSN, data);
        }
    }
      
    public void fpiGetDevSN()
    {
        if(CGfpArithApp.mBluetoothAdapter != null)
        {
        	if(CGfpArithApp.mBtService.mState == STATE_CONNECTED)
        	{
            	CGfpArithApp.mBtService.gfpBtSend(GFPGetDevSN, (byte)0x00, (byte)0x00, GFPGetDevSN, null);
        	}
        }
        else
        {
            CGfpArithApp.gfpFtdiSend(GFPGetDevSN, (byte)0x00, (byte)0x00, GFPGetDevSN, null);
        }
    }
    
    public void fpiSetBtName(final String name)//Set Device Bluetooth Name   
    {
        if(name == null)
        	return;
        
        byte[] data = name.getBytes();
        // Payload layout is two fixed bytes, a length byte, then the name bytes; e.g. "ABC" gives
        // {0x00, 0x0B, 0x03, 'A', 'B', 'C'}, six bytes in all.
        byte[] param_data = new byte[name.length()+3];
        
        param_data[0]= (byte) 0x00;
        param_data[1]= (byte) 0x0B;
        // The length byte is recomputed from the array size and then reused as the copy count, so
        // it equals name.length() as long as that fits in a byte.
        param_data[2]= (byte) (param_data.length - 3);
        System.arraycopy(data, 0, param_data,3,param_data[2]); 
			
		if(CGfpArithApp.mBluetoothAdapter != null)
        {
	        if(CGfpArithApp.mBtService.mState == STATE_CONNECTED)
			{
            	CGfpArithApp.mBtService.gfpBtSend(GFPSetBtName, (byte)0x00, (byte)0x00, GFPSetBtName, param_data);
			}
        }
        else
        {
            CGfpArithApp.gfpFtdiSend(GFPSetBtName, (byte)0x00, (byte)0x00, GFPSetBtName, param_data);
        }
	}
	
    
    /**
     * SleepTime goes in the first parameter byte, truncated to 8 bits, and unlike the timeouts a
     * value of 0 is sent as-is with no default.
     */
    public void  fpiSetSleepTime(int SleepTime)//Set Device Sleep TIme
    {   	
		if(CGfpArithApp.mBluetoothAdapter != null)
        {
	        if(CGfpArithApp.mBtService.mState == STATE_CONNECTED)
			{
            	CGfpArithApp.mBtService.gfpBtSend(GFPSetSleepTime, (byte)SleepTime, (byte)0x00, GFPSetSleepTime, null);
			}
        }
        else
        {
            CGfpArithApp.gfpFtdiSend(GFPSetSleepTime, (byte)SleepTime, (byte)0x00, GFPSetSleepTime, null);
        }
	}
   
}
