/*
 * Sends one request line to the SERVER_IP host on port 2016 and returns the parsed reply, or null
 * on failure; CommunicationUntil repeats the request while the reply's status code equals key.
 */
package com.telnonix.EVLocSys;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

public class CommunicationToServer 
{
	static final int    port     = 2016;
			
	public static ArrayList<String> Communication(String sendMsg)
	{
		Socket        socket        = null;
		PrintWriter   printwriter   = null;  
        BufferedReader bufferedreader = null; 
        String	        str           = null;  
        ArrayList<String> ret         = null;
        
        try 
        {  
            socket = new Socket(MainTabFrame.context.getString(R.string.SERVER_IP), port);  
            // Reads block at most two seconds; a timeout throws, is caught below, and leaves the
            // result null.
            socket.setSoTimeout(2000);
            printwriter = new PrintWriter(socket.getOutputStream(), true);  
            bufferedreader = new BufferedReader(new InputStreamReader(socket.getInputStream()));  
            
            // 发送请求
            printwriter.println(sendMsg);
            
            // 接收数据
            str = bufferedreader.readLine();
            // A null line from a closed stream throws here and is caught, so the method returns
            // null, as it does for an empty line.
            if(str.length() > 0)
            	ret = DataParser.parse(str);
        }  
        catch (Exception e) 
        {  
            e.printStackTrace();
        } 
        finally
        {
            close(socket);
        }
		return ret;
	}
	
	/*
	 * 关闭一次请求所用的连接及其输入输出流
	 */
	static void close(Socket socket)
	{
		try
		{
			if(socket != null)
				socket.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static ArrayList<ArrayList<String>> CommunicationUntil(String sendMsg, String key)
	{
		ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>();
		ArrayList<String> tmp;
		
		// Replies are collected in order; the loop stops at the first reply whose status code
		// differs from key, and that reply is kept too.
		do
		{
			tmp = Communication(sendMsg);
			ret.add(tmp);
			if(tmp == null)
			{
				ret = null;
				break;
			}
		}
		while(tmp.get(0).equals(key));
		
		return ret;
	}
}
