/*
 * Holds one address entry (URL, user name and password) and turns it into a byte array and back.
 * The three strings are stored as writeUTF entries in a fixed order, and the record ID is kept
 * apart from them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

class Address_Item		//封装地址结构
{
	/**
	 * Stays -1 until setRecordID is called.
	 */
	private int ID = -1;
	public int index = 0;
	
	public String strUrl = "";
	public String strUserName = "";
	public String strPassword = "";
	public boolean bUse = false;


	public void write(String Url, String UserName, String Password)
	{
		strUrl = Url;
		strUserName = UserName;
		strPassword = Password;
	}
	
	public void setRecordID(int nID) {
		ID = nID;
	}
	
	public int getRecordID() {
		return ID;
	}
	
	/**
	 * Any exception, such as a string over 65535 encoded bytes, makes this return null.
	 */
	public byte[] changeToByteArray()
	{
		byte[] ret = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(strUrl);
			dos.writeUTF(strUserName);
			dos.writeUTF(strPassword);
			ret = baos.toByteArray();
			baos.close();
			dos.close();
		}
		catch (Exception e)
		{
		}
		return ret;
	}
	
	/**
	 * Reads the strings in the order they were written and copies them into account; a short array
	 * leaves the fields partly updated.
	 */
	public void changeFromByteArray(byte[] byteArray, Address_Item account)
	{
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
			DataInputStream dis = new DataInputStream(bais);
			strUrl = dis.readUTF();
			strUserName = dis.readUTF();
			strPassword = dis.readUTF();
			account.write(strUrl, strUserName, strPassword);
			bais.close();
			dis.close();
		}
		catch (Exception e)
		{ 
		}
	}
}
