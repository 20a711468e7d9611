/*
 * Static helpers and process-wide state for the client: screen size, file directory, vibration
 * length, current party id, cipher settings and running request/response byte counters are stored
 * through setters and read elsewhere. The class also sorts files by extension into MIME groups and
 * icons, turns bound-account strings into menu entries, and formats byte counts and dates. It
 * builds button action parameters for UrlAction, computes bitmap sample sizes, and wraps DES, 3DES
 * and XOR byte transforms. All fields are static, so every caller shares one copy for the life of
 * the process.
 */
package com.rentaza.mclient.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.BitmapFactory;
import android.os.Vibrator;
import android.util.Log;
import android.widget.ImageView;

import com.quasaren.mclient.activity.R;
import com.quasaren.mclient.activity.UrlAction;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MClientFunction {
	
	private static long vibrateTime = 0;
	private static int widthPixels;
	private static int heightPixels;
	private static File fileDir;
	/**
	 * Running total of request bytes; it only grows through setReqCurrentStream until
	 * clearCurrentStream resets it.
	 */
	private static  int reqCurrentStream = 0;
	/**
	 * Running total of response bytes, kept the same way as reqCurrentStream.
	 */
	private static  int resCurrentStream = 0;
	/**
	 * 当前的工作组id
	 */
	private static String currentPartyId;
	public static  String cipher_key;

	public static byte[] getPbSymmKey() {
		return pbSymmKey;
	}

	public static void setPbSymmKey(byte[] pbSymmKey) {
		MClientFunction.pbSymmKey = pbSymmKey;
	}



	public static  byte[] pbSymmKey ;

	public static  String getCipher_key() {
		return cipher_key;
	}



	public static  void setCipher_key(String cipher_key) {
		MClientFunction.cipher_key = cipher_key;
	}  

	public static final String DATE_TIME = "date_time";

	public static final String DATE = "date";
	/**
	 * 是否是cipher算法,默认是false
	 */
	public static  boolean isCipher =false;  
	

	public static int getReqCurrentStream() {
		return reqCurrentStream;
	}



	/**
	 * Adds the argument to the running total instead of replacing it, so 100 then 250 leaves 350.
	 */
	public static void setReqCurrentStream(int reqCurrentStream) {
		MClientFunction.reqCurrentStream +=reqCurrentStream;
	}



	public static int getResCurrentStream() {
		return resCurrentStream;
	}



	/**
	 * Accumulates like setReqCurrentStream: each call adds its argument to resCurrentStream.
	 */
	public static void setResCurrentStream(int resCurrentStream) {
		MClientFunction.resCurrentStream +=resCurrentStream;
	}



	/**
	 * Resets both byte counters together, so a new count starts from zero.
	 */
	public static void clearCurrentStream(){
		MClientFunction.reqCurrentStream = 0;
		MClientFunction.resCurrentStream = 0;
	}



	public static File getFileDir() {
		return fileDir;
	}



	public static void setFileDir(File fileDir) {
		MClientFunction.fileDir = fileDir;
	}



	public static long getVibrateTime() {
		return vibrateTime;
	}
	public static void setVibrateTime(long vibrateTime) {
		MClientFunction.vibrateTime = vibrateTime;
	}

	
	

	public static int getWidthPixels() {
		return widthPixels;
	}
	public static void setWidthPixels(int widthPixels) {
		MClientFunction.widthPixels = widthPixels;
	}
	public static int getHeightPixels() {
		return heightPixels;
	}
	public static void setHeightPixels(int heightPixels) {
		MClientFunction.heightPixels = heightPixels;
	}

	public static String getCurrentPartyId() {
		return currentPartyId;
	}

	public static void setCurrentPartyId(String currentPartyId) {
		MClientFunction.currentPartyId = currentPartyId;
	}

	public static final boolean BBS_MODE=false;
	
	/**
	 * Vibrates for vibrateTime milliseconds using the application's vibrator service, so the
	 * length is whatever setVibrateTime last stored.
	 */
	public static void  notifyClicked(Activity activity ){

		  Vibrator vib = (Vibrator) activity.getApplication().getSystemService(Context.VIBRATOR_SERVICE);

		  vib.vibrate( vibrateTime ); //震动长度

		
	}
	
	/**
	 * Lower-case extensions that getMIMEType maps to the audio group; the static block fills both
	 * lists once when the class loads.
	 */
	private static List<String> audioType;
	private static List<String> imageType;
	
	static{
		
		audioType = new ArrayList<String>();
		audioType.add("mp3");
		audioType.add("aac");
		audioType.add("amr");
		audioType.add("mpeg");
		audioType.add("mp4");
		
		imageType = new ArrayList<String>();
		imageType.add("jpg");
		imageType.add("gif");
		imageType.add("png");
		imageType.add("jpeg");
	}
	
	public static String getMIMEType(File aFile){
		String type = "";
		// The extension is the text after the last dot, lower-cased, so "Song.MP3" gives "mp3"; a
		// name without a dot gives lastIndexOf -1, and the whole name is then treated as the
		// extension.
		String end=aFile.getName().substring(aFile.getName().lastIndexOf(".")+1,aFile.getName().length()).toLowerCase();

		if(audioType.contains(end))
			type="audio";
		else if( imageType.contains(end) )
			type="image";
		else type="*";
		type += "/*";
		return type;
	}
	
	/**
	 * Uses the same extension rule as getMIMEType, so "photo.JPEG" counts as an image and a name
	 * with no dot only matches if the whole name is a listed extension.
	 */
	public static boolean getIsImg(File aFile){
		String end=aFile.getName().substring(aFile.getName().lastIndexOf(".")+1,aFile.getName().length()).toLowerCase();
		return imageType.contains(end);
	}

	public static void setImageViewDrawable(ImageView image,String extension){
    	
        	// The comparison is exact and case-sensitive, so callers must pass a lower-case
        	// extension without the dot; "PDF" or ".pdf" falls through to the unknown icon.
        	if(extension.equals("doc"))
        		image.setImageResource(R.drawable.file_doc);
        	else if(extension.equals("docx"))
        		image.setImageResource(R.drawable.file_docx);
        	else if(extension.equals("ppt"))
        		image.setImageResource(R.drawable.file_ppt);
        	else if(extension.equals("pptx"))
        		image.setImageResource(R.drawable.file_pptx);
        	else if(extension.equals("xls"))
        		image.setImageResource(R.drawable.file_xls);
        	else if(extension.equals("xlsx"))
        		image.setImageResource(R.drawable.file_xlsx);
        	else if(extension.equals("pdf"))
        		image.setImageResource(R.drawable.file_pdf);
        	else if(extension.equals("txt"))
        		image.setImageResource(R.drawable.file_txt);
        	else if(extension.equals("jpg"))
        		image.setImageResource(R.drawable.file_jpg);
        	else if(extension.equals("png"))
        		image.setImageResource(R.drawable.file_png);
        	else if(extension.equals("jpeg"))
        		image.setImageResource(R.drawable.file_jpeg);
        	else if(extension.equals("rtf"))
        		image.setImageResource(R.drawable.file_rtf);
        	else if(extension.equals("tiff"))
        		image.setImageResource(R.drawable.file_tiff);
        	else if(extension.equals("zip"))
        		image.setImageResource(R.drawable.file_zip);
        	else 
        		image.setImageResource(R.drawable.file_unknown);
	}
	/**
	 * 外部绑定信息：partyId,userId,password，以逗号分隔
	 */
	public static Map<String,Object> convertIdToDemoName(String outerId,String outer){
	
		// The outer string is expected as partyId,userId,password; only the first three parts are
		// used and any extra parts are ignored.
		String outerInformation[] = outer.split(",");
	
		// Fewer than three parts returns null, so "p1,u1" yields no entry at all.
		if(outerInformation.length<3)
			return null;
			
		// An outerId matching none of the branches below still returns a map, but it holds only
		// the three credential fields, with no itemTitle or icon.
		Map<String,Object> res=new HashMap<String, Object>();
		
		if(outerId.equals("ydbg")){
			res.put("itemTitle", "移动办公");
			res.put("icon", R.drawable.icon_ydbg);
		}	
		else if(outerId.equals("ydds")){
			res.put("itemTitle", "移动定损");
			res.put("icon", R.drawable.icon_ydds);
		}
		else if(outerId.equals("ydcrm")){
			res.put("itemTitle", "移动CRM");
			res.put("icon", R.drawable.icon_ydcrm);
		}
		else if(outerId.equals("ydsw")){
			res.put("itemTitle", "移动税务");
			res.put("icon", R.drawable.icon_ydsw);
		}
		else if(outerId.equals("ydhg")){
			res.put("itemTitle", "移动海关");
			res.put("icon", R.drawable.icon_ydhg);
		}
		else if(outerId.equals("ydsp")){
			res.put("itemTitle", "移动审批");
			res.put("icon", R.drawable.icon_ydsp);
		}
		else if(outerId.equals("cwt")){
			res.put("itemTitle", "车务通");
			res.put("icon", R.drawable.icon_cwt);
		}
		else if(outerId.equals("cgt")){
			res.put("itemTitle", "城管通");
			res.put("icon", R.drawable.icon_cgt);
		}else if(outerId.equals("ydkxt")){
			res.put("itemTitle", "移动快销通");
			res.put("icon", R.drawable.icon_ydkxt);
		}else if(outerId.equals("kqgl")){
			res.put("itemTitle", "考勤管理");
			res.put("icon", R.drawable.icon_kqgl);
		}else if(outerId.equals("wygl")){
			res.put("itemTitle", "物业管理");
			res.put("icon", R.drawable.icon_wygl);
		}else if(outerId.equals("fczj")){
			res.put("itemTitle", "房产中介");
			res.put("icon", R.drawable.icon_fczj);
		}else if(outerId.equals("cygl")){
			res.put("itemTitle", "餐饮管理");
			res.put("icon", R.drawable.icon_cygl);
		}else if(outerId.equals("dhxt")){
			res.put("itemTitle", "订货系统");
			res.put("icon", R.drawable.icon_dhxt);
		}else if(outerId.equals("sjyh")){
			res.put("itemTitle", "手机银行");
			res.put("icon", R.drawable.icon_sjyh);
		}
				
		
		res.put("partyId", outerInformation[0]);
		res.put("userId", outerInformation[1]);
		res.put("password", outerInformation[2]);
		return res;
	}
	
	/**
	 * Picks a unit by size and formats with up to two decimals: 500 gives "500字节", 1536 gives
	 * "1.5KB", and 1048576 gives "1MB".
	 */
	public static String convertByte2String(int currentStream){	
		DecimalFormat df = new DecimalFormat("###.##");
		String currentStreamString;
		if(currentStream < 1024)
			currentStreamString =  String.valueOf(currentStream)+"字节";
		else if(currentStream >= 1024 && currentStream <1024*1024)
			currentStreamString = String.valueOf(df.format(new Float(currentStream/1024.0F).doubleValue()))+"KB";
		else   
			currentStreamString = String.valueOf(df.format(new Float(currentStream/(1024*1024.0F)).doubleValue()))+"MB";
		return currentStreamString;
	}
	
	
	
	/**
	 * Makes a copy of a List or Map by round-tripping it through JsonUtil's JSON conversion; any
	 * other type, or a JSONException, returns null.
	 */
	public static Object copyListOrMap(Object source){
		
		Object copyObj=null;
		try{	
			if(source instanceof java.util.List){
				JSONArray json=(JSONArray) JsonUtil.object2Json(source);
				copyObj=JsonUtil.json2Object(json);
			}
			if(source instanceof java.util.Map){
				JSONObject json=(JSONObject)JsonUtil.object2Json(source);
				copyObj=JsonUtil.json2Object(json);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
			
		return copyObj;
	}

	/**
	 * 点击日期/日期时间控件时格式化日期
	 */
	public static Calendar getFormatCalendar(String dateText,SimpleDateFormat simpleDateformat){
		
		Date date=new Date();
		Calendar calendar =Calendar.getInstance();
		
		// A null or empty text keeps the calendar at the current time.
		if(dateText!=null){
			if(dateText.equals("")==false){
				// If parsing fails the exception is only logged and date keeps its initial value,
				// so the calendar falls back to the current time.
				try {
					date = simpleDateformat.parse(String.valueOf(dateText));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				calendar.setTime(date);
				return calendar;
			}
		}
		
		return calendar;
	}
	
	/**
	 * 点击获取日期选择器时，获得要求格式的日期
	 * @param type
	 * @return
	 */
	public static SimpleDateFormat getFormatPatternByType(String type){
		// A type other than DATE_TIME or DATE leaves the formatter with the default pattern that
		// the no-argument constructor gives.
		SimpleDateFormat simpleDateFormat =new SimpleDateFormat();
		if(MClientFunction.DATE_TIME.equals(type)){
			simpleDateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
		}else if(MClientFunction.DATE.equals(type)){
			simpleDateFormat.applyPattern("yyyy-MM-dd");
		}
		return simpleDateFormat;
	}

	/**
	 * 按钮点击事件的转发
	 * @param activity
	 * @param button
	 * @param formData
	 */

	public static void buttonForwardAction(Activity activity,Map<String, Object> button,String formNumber,String objectApiName, Map<String,Object> formData){
		// Builds the parameter map passed to UrlAction; the button map supplies the confirm text
		// "cfmi", the id and the "url" target, and a null button does nothing.
		if(button != null){
			String comfirmString = (String)button.get("cfmi");
			Log.i("MClientFunction", "line:295,comfirmString:"+comfirmString);
			Map<String,Object> pub= new HashMap<String,Object>();
			pub.put("buttonId", button.get("id"));
			pub.put("buttonType",formNumber);
			pub.put("dataObjectName", objectApiName);
			pub.put("authKey", formNumber);
			Log.d("btntype", formNumber);
			pub.put("authId", button.get("id"));

			// formNumber must be non-null here, since equals is called on it; for "list_form" the
			// form data is sent without a primaryKey.
			if(formData != null){
				pub.put("formData", formData);
				if(!formNumber.equals("list_form"))
				pub.put("primaryKey", formData.get("key"));
			}
			
			// An empty or missing confirm text runs the action at once; otherwise the overload
			// that takes the confirm text is used.
			if(comfirmString == null || comfirmString.length() == 0){
				UrlAction.doAction(activity,(Map<String, Object>) button.get("url"), pub);
			}else{
				UrlAction.doAction(activity,(Map<String, Object>) button.get("url"), pub, comfirmString);
			}
		}
	}
	
	/**
	 * Same parameter building as the overload above, but it also passes the list position and the
	 * displayed rows on to UrlAction.
	 */
	public static void buttonForwardAction(Activity activity,Map<String, Object> button,String formNumber,String objectApiName, Map<String,Object> formData,int position,ArrayList displayDatas){
		if(button != null){
			String comfirmString = (String)button.get("cfmi");
			Map<String,Object> pub= new HashMap<String,Object>();
			pub.put("buttonId", button.get("id"));
			pub.put("buttonType",formNumber);
			pub.put("dataObjectName", objectApiName);
			pub.put("authKey", formNumber);
			Log.d("btntype", formNumber);
			pub.put("authId", button.get("id"));

			if(formData != null){
				pub.put("formData", formData);
				if(!formNumber.equals("list_form"))
				pub.put("primaryKey", formData.get("key"));
			}
			
			if(comfirmString == null || comfirmString.length() == 0){
				UrlAction.doAction(activity,(Map<String, Object>) button.get("url"), pub,position,displayDatas);
			}else{
				UrlAction.doAction(activity,(Map<String, Object>) button.get("url"), pub, comfirmString,position,displayDatas);
			}
		}
	}

	/**
	 * Turns an empty string resource into null, so callers can test for absence with a single null
	 * check.
	 */
	public static String getStrResById(ContextWrapper contentWrapper,int res){
		String result = contentWrapper.getResources().getString(res);
		if("".equals(result)){
			return null;
		}
		return result;
	}

	public static int px2dip(Context context, float pxValue) {   
        final float scale = context.getResources().getDisplayMetrics().density;   
        // Adding 0.5 before truncation rounds positive values to the nearest integer: at density
        // 2.0, 45px gives 22.5 + 0.5 = 23.
        return (int) (pxValue / scale + 0.5f);   
    }   
	  
	public static int dip2px(Context context, float dipValue){ 
		final float scale = context.getResources().getDisplayMetrics().density; 
		return (int) (dipValue * scale + 0.5f); 
	}

	/**
	 * Rounds the initial estimate to a power of two up to 8, and above 8 to a multiple of 8: 3
	 * becomes 4, 5 becomes 8, and 10 becomes 16.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
	        roundedSize = 1;
	        while (roundedSize < initialSize) {
	            roundedSize <<= 1;
	        }
		} else {
	        roundedSize = (initialSize + 7) / 8 * 8;
	    }
		return roundedSize;
	}
	
	private static int computeInitialSampleSize( BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// -1 means no pixel limit; otherwise this is the smallest factor that fits the limit, for
		// example 4000x3000 with 1,000,000 pixels gives ceil(sqrt(12)) = 4.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		// -1 means no side limit and caps the factor at 128; otherwise the factor keeps both sides
		// at least minSideLength, for example 4000x3000 with 500 gives 6.
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		
		
		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
		return lowerBound;
		}

		// With both limits set and overlapping, the side-based upperBound wins; with only the
		// pixel limit, lowerBound is returned.
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
		return upperBound;
		}
	}
	
	   /** 
     * DES加解密（ECB模式，无填充） 
     *  
     * @param src 
     *            数据源 
     * @param enKey 
     *            密钥 
     * @param encrpt 
     *            true 加密 false 解密 
     * @return 返回处理后的数据，出错时返回null 
     */  
   public static byte[] CBCDes(byte[] src, byte[] enKey , boolean encrpt) {
	  byte[] encryptedData = null ;
       try {  
    	    // DESKeySpec uses the first 8 bytes of enKey and fails if fewer are given; any failure
    	    // here or below leaves the result null.
    	    DESKeySpec dks = new DESKeySpec(enKey);

    	    // 创建一个密钥工厂，然后用它把DESKeySpec对象转换成  
    	    // 一个SecretKey对象  
    	    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");  
    	    SecretKey key= keyFactory.generateSecret(dks);  
  
           // With NoPadding, src must be a whole number of 8-byte blocks, or doFinal throws and
           // null is returned.
           Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");  
          
           if(encrpt)
             	cipher.init(Cipher.ENCRYPT_MODE, key); 
         else
        	 cipher.init(Cipher.DECRYPT_MODE, key); 
           
         encryptedData = cipher.doFinal(src);  
       }catch (Exception e) {  
           e.printStackTrace();  
       }  
       return  encryptedData;  
  } 

 
   /**
    * 
    * 3DES加解密，结果去掉最后8字节
    * 
    * @param src
    *            源数据
    * @param keybyte
    *            密钥
    * @param encrpt
    *            true 加密 false 解密
    * @return
    */
  public static byte[] double3Des(byte[] src,
            byte[] keybyte, boolean encrpt) {
    	byte[] encryptedData = null;
        try {


            // keybyte must hold between 8 and 24 bytes; a 16-byte key K1K2 becomes K1K2K1 once its
            // first 8 bytes are copied again into the last third.
            byte[] key = new byte[24];
            // 将原始密钥数据复制到新的密钥数据，并用其前8字节补足第三段
            System
                    .arraycopy(keybyte, 0, key, 0, keybyte.length);
            System.arraycopy(keybyte, 0, key, 16, 8);
            SecretKey deskey = new SecretKeySpec(key,
                    "DESede");
            Cipher c1 = Cipher.getInstance("DESede");
            
            if(encrpt)
            	c1.init(Cipher.ENCRYPT_MODE, deskey);
            else
            	c1.init(Cipher.DECRYPT_MODE, deskey);
            
            encryptedData = c1.doFinal(src);
          
            // The last 8 bytes of the cipher output are dropped; output shorter than 8 bytes
            // throws here and the full output is returned from the catch block.
            byte[] bs=new byte[encryptedData.length-8];
            System.arraycopy(encryptedData, 0, bs, 0, bs.length);
            return bs;
            
        } catch (Exception e) {
            
            e.printStackTrace();
            // This is null if the failure came before doFinal, and the untrimmed output if it came
            // after.
            return encryptedData;
        }
  }
  
  public static byte[] xor(byte[] op1, int key) {
      byte[] result = new byte[op1.length];
      for (int i = 0; i < result.length; i++) {
         // Only the low 8 bits of key survive the cast to byte, so 0x0F with key 0xFF gives 0xF0,
         // and applying the same key again restores the input.
         result[i] = (byte) (op1[i] ^ key);
      }

      return result;
   }
}
