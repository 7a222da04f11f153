/*
 * Models the inner packet carried inside each framed message: a request id, a direction, a type
 * and a byte payload. pack writes the four values with MessagePack in that fixed order, and unpack
 * reads them back in the same order and types, so a change to one method must be mirrored in the
 * other. AppPackData uses pack when it builds outgoing frames and unpack when it reads replies.
 */
package com.garmelor.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.unpacker.Unpacker;

public class InnerPacker {
    private long innerreqid;
    private int innerdirect;
    //------------请求的类型-----------------
    private int innertype;
    

  //--------------内部包的数据-------------
    private byte[] innerdata;

  //---------------内部包的构造方法-------------
	public InnerPacker(long innerreqid, int innerdirect, int innertype,
			byte[] innerdata) {
		this.innerreqid=innerreqid;
		this.innerdirect=innerdirect;
		this.innertype=innertype;
		this.innerdata=innerdata;
	}

	//--------get和set方法-----------
	public long getInnerreqid() {
		return innerreqid;
	}
	public void setInnerreqid(long innerreqid) {
		this.innerreqid = innerreqid;
	}
	public int getInnerdirect() {
		return innerdirect;
	}
	public void setInnerdirect(int innerdirect) {
		this.innerdirect = innerdirect;
	}
	public int getInnertype() {
		return innertype;
	}
	public void setInnertype(int innertype) {
		this.innertype = innertype;
	}
	public byte[] getInnerdata() {
		return innerdata;
	}
	public void setInnerdata(byte[] innerdata) {
		this.innerdata = innerdata;
	}

	//------------序列化内部包，通过MessagePack实现---------------
	public byte[] pack() throws IOException
	{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		MessagePack msgpack=new MessagePack();
		Packer packer=msgpack.createPacker(out);
		
		// Order matters: long id, int direction, int type, then raw bytes, matching the reads in
		// unpack.
		packer.write(innerreqid);
		packer.write(innerdirect);
		packer.write(innertype);
		packer.write(innerdata);
		
		byte[] b=out.toByteArray();
		
		//关闭流
		packer.close();
		
		return b;
	}
	
	//------------反序列化内部包，通过MessagePack实现------------
	public static InnerPacker unpack(byte[] b) throws IOException
	{
		ByteArrayInputStream in=new ByteArrayInputStream(b);
		MessagePack msgpack=new MessagePack();
		Unpacker unpack=msgpack.createUnpacker(in);
		
		long innerreqid=unpack.readLong();
		int innerdirect=unpack.readInt();
		int innertype=unpack.readInt();
		// The fourth value must be raw bytes; nothing checks for leftover values, so any data
		// after it is ignored.
		byte[] innerdata=unpack.readByteArray();
		
		//创建innerpacker对象
		InnerPacker innerpacker=new InnerPacker(innerreqid, innerdirect, innertype, innerdata);
		
		//关闭流
		unpack.close();
		
		return innerpacker;
	}
    
}
