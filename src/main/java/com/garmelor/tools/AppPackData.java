/*
 * Converts between app data and wire bytes. Strings or maps become JSON bytes, JSON bytes are
 * wrapped in a MessagePack InnerPacker and framed for sending, and received packets are unwrapped
 * back to UTF-8 text whose JSON array carries a result code and a failure reason.
 */
package com.garmelor.tools;

import com.garmelor.app.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.simple.JSONObject;

public class AppPackData {
	public static byte[] packStrDatastep(String[] backstrArray) {
		JSONArray json = new JSONArray();
		for (int i = 0; i < backstrArray.length; i++) {
			json.put(backstrArray[i]);
		}
		return json.toString().getBytes();
	}

	@SuppressWarnings("unchecked")
	public static byte[] packMapDatastep(Map<String, Object> backmap) {

		JSONObject json = new JSONObject();
		json.putAll(backmap);
		return json.toString().getBytes();

	}

	public static byte[] packMsgDatastep(long reqid, int reqdirect,
			int requtype, byte[] reqdata) throws IOException {

		InnerPacker pack = new InnerPacker(reqid, reqdirect, requtype, reqdata);
		byte[] msgpack = pack.pack();

		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		// Frame layout is 0xfa, the body length, the MessagePack body, then 0xff; a 20-byte body
		// is sent as 0xfa, length 20, the 20 bytes, 0xff.
		outstream.write(0xfa);
		StreamTools.writeInt(outstream, msgpack.length);
		StreamTools.writeBytes(outstream, msgpack);
		outstream.write(0xff);

		byte[] send_msg = outstream.toByteArray();

		return send_msg;
	}

	public static String unpackMsgdatastep(byte[] receive) throws IOException,
			JSONException {
		InnerPacker pack = InnerPacker.unpack(receive);
		byte[] backinnerdata = pack.getInnerdata();

		String backstr = new String(backinnerdata, "UTF8");

		return backstr;
	}

	public static int unpackCode(JSONArray jsonArray) throws JSONException {
		// Element 0 must hold an integer for this cast to succeed.
		int Code = (Integer) jsonArray.get(0);
		return Code;
	}

	public static String unpackfailreason(JSONArray jsonArray)
			throws JSONException {
		String failreason = (String) jsonArray.get(1);
		return failreason;
	}
	
	public static int DataType(byte[] receive) throws Exception
	{
		int datatype=0;
		InnerPacker pack=InnerPacker.unpack(receive);
		datatype=pack.getInnertype();
		// Besides returning the type, this stores the inner payload in the shared field
		// AppContext.innerdata as a side effect.
		AppContext.innerdata=pack.getInnerdata();
		return datatype;
	}
}
