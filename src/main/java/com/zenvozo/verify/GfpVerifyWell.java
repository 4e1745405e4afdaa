/*
 * Binds the native fingerprint routines, loading their library once when the class is first
 * initialized. Checksums, packets, features, matching, templates and BMP headers all run natively,
 * with features and templates passed as Strings.
 */
package com.zenvozo.verify;

public class GfpVerifyWell
{

	static
	{
		System.loadLibrary("gfp_v30_for_android");  
	}
	
	public native byte FPCheckSum(byte[] value, int index, int size);
	public native byte[] FPPackData(byte cmd, byte p1, byte p2, byte p3, byte[] value, int nLen);
	public native int FPGetDataLen(byte[] data);
	public native String FPGetFeature(String sensorType, int width, int height, int image_resolution);
	public native int FPOneMatch(String featureA, String featureB, int comp_level);
	public native int FPSearchMatch(int ValCount,String sourceTpt, String sourceCnt ,int[] mi);
	public native String FPGetTemplate(String featureA, String featureB, String featureC);
	public native String FPGetBmpHeader(int height);
}
