/*
 * Finds hosts on the local network through NetBIOS queries on UDP port 137 and keeps a shared
 * table of their addresses and names in myconfig, guarded by myconfig.netbioslock. RunSocket opens
 * a socket, starts this instance's own thread listening on it and then sends either a broadcast
 * query (no address given) or a node status query to one host. The listener adds each new
 * responder to the table under a generated name and starts a separate instance to ask that host
 * for its name. parse_netbios then writes the reported name over the generated one. A listening
 * instance stops after one second without packets and closes its socket.
 */
package dk.jalvilio.vnc;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

class netbios implements  Runnable
	{
    
	    /**
	     * Created in the constructor and started by RunSocket once init succeeds; a Thread can be
	     * started only once, so each instance serves a single query.
	     */
	    public Thread  mythread=null;
	    /**
	     * Opened by init and closed by run when listening ends; sending and receiving share it, so
	     * replies come back to the port the query went out from.
	     */
	    private DatagramSocket socket;   
	    public volatile  boolean   running=true;
	    
	    /**
	     * Target of the node status query; null means this instance does a broadcast scan.
	     */
	    private InetAddress        remoter=null;
	    
	    //----- debug ----------------
	    private static final boolean DEBUG99 = false;
	    private static final boolean DEBUG = false;
	    //----- debug ----------------	    
	    public netbios()
		    {
		    	mythread=new Thread(this);
		    	
		    }
	    
	    /**
	     * Pass null for a broadcast scan of the configured address, or a host address for a name
	     * query to that host; call it only once per instance, since it starts mythread.
	     */
	    public void RunSocket(InetAddress remoter_in)
			    {
			    	remoter=remoter_in;
			    	
			    	
			    	
			    	// slet eksisterende netbios
			    	if (remoter_in==null)
			    		{
			    		    // A broadcast scan first clears every flag, so each host that answers
			    		    // again is asked for its name once more in listenForResponses;
			    		    // addresses and names stay in the table.
			    		    myconfig.netbioslock.lock();
			    		    for (int k_nb=0;k_nb<myconfig.netbios_flag.length;k_nb++)
			    		    	{
			    		    	  myconfig.netbios_flag[k_nb]=0;
			    		    	}
			    		    myconfig.netbioslock.unlock();
			    		}
			    	
			    	
			    	if (this.init())
		    	           	{
		    	           		// The listener starts before the query is sent, and both use the
		    	           		// same socket.
		    	           		mythread.start();
		    	           		
		    	           		
		    	           		if (remoter_in==null)
		       	               	 sendDiscoveryRequest(0x20);       // broadcast !
		                        else
		                    	 sendDiscoveryRequest(0x21);       // node status request to remoter
		    	           	}	
			    }
	     
	    /**
	     * Opens a socket on a free local port with a one-second receive timeout; false means
	     * RunSocket neither starts the thread nor sends.
	     */
	    public boolean init()
		    {
		        try            	    
		            {
		               socket = new DatagramSocket();    	               	                
		               socket.setSoTimeout(1000);
		            }
		        catch(IOException e)
		            {
		                return false;       
		            }
		        
		        return true;    	
		    }

	    public void run()
	        {
	           // Covers a thread started without a successful init.
	           if (socket==null)
	        	   return;

	           try
	               {    
	                   listenForResponses(socket);
	               } 
	           catch (IOException e)
	              {
	                Log.e("netbios", "Could not send discovery request", e);
	               }                                  
	           finally
	              {
	                socket.close(); // each scan and each lookup ends with its socket
	              }
	        }
	    
	    /**
	     * Receives replies until one second passes with none; the SocketTimeoutException then ends
	     * the loop and the method returns normally. The buffer is reused, so each packet is fully
	     * handled before the next receive.
	     */
	    private void listenForResponses(DatagramSocket socket) throws IOException
		    {	    
			   	byte[] buff = new byte[1024];    	
		
		    	try
			    	{
			    		socket.setSoTimeout(1000);
			    		
			    		while (true)
			    		      {	 
			    		        boolean there_is_ip=true;
				                DatagramPacket packet = new DatagramPacket(buff, buff.length);
				                
					    		socket.receive(packet);
					    		
					    		String ip=""+packet.getAddress();
					            if (ip!=null)
					            	if (ip.charAt(0)=='/')
					            		ip=ip.substring(1);
					            	
					            
					            myconfig.netbioslock.lock();
					            
					            int k_n;
					            // Searches the used part of the address table while holding the
					            // lock; a match stops the loop.
					            for (k_n=0;there_is_ip && k_n<myconfig.netbios_antal;k_n++)
				            	           {
					            	       	if (myconfig.netbios_ip[k_n]!=null)
					            	       		 if (ip.compareTo(myconfig.netbios_ip[k_n])==0)
					            	       		       {
					            	       			    there_is_ip=false;
					            	       		       }
				            	           }
					            
					            if (there_is_ip)
					            	{
					            		// A new sender is stored only if all three arrays have
					            		// room, with flag 1 and a name built from a fixed prefix
					            		// and its index, e.g. index 3 gets the prefix followed by
					            		// 3, until a name reply overwrites it.
					            		if (myconfig.netbios_antal<myconfig.netbios_flag.length
					            				&& myconfig.netbios_antal<myconfig.netbios_ip.length
					            				&& myconfig.netbios_antal<myconfig.netbios_name.length)
					            			{
							            		myconfig.netbios_flag[myconfig.netbios_antal]=1;
							            		myconfig.netbios_ip[myconfig.netbios_antal]=ip;
							            		myconfig.netbios_name[myconfig.netbios_antal]="TOMTOMPC"+myconfig.netbios_antal;
									            myconfig.netbios_antal++;
									              
									            // The lock is released before lookup_name, and this
									            // packet is not parsed; the reply to the lookup's
									            // node status query supplies the name.
									            myconfig.netbioslock.unlock();
									            
									            lookup_name(packet.getAddress());
									            continue;
					            			}
					            		
					            		// table is full
					            		myconfig.netbioslock.unlock();
					            		continue;
					            	}
					            else
					            	   // k_n has stepped one past the matching entry
					            	   if (k_n-1 < myconfig.netbios_antal)
					            		   if (myconfig.netbios_flag[k_n-1]==0)
					            		       {
					            		          // A flag of 0 means a broadcast scan cleared it.
					            		          // Setting it to 1 before the lookup means the lookup
					            		          // instance's own replies, which pass through this
					            		          // method too, find the flag set and start no further
					            		          // lookup.
					            		          myconfig.netbios_flag[k_n-1]=1;
					            		          lookup_name(packet.getAddress());	 // lookup name for old address
					            		       } 
					            myconfig.netbioslock.unlock();     
					                       
					           // process the response from the devices
					           parse_netbios(packet.getAddress(),buff,packet.getLength());		    		        
				          }		    		
			    	}
		    	catch (SocketTimeoutException ste)
		    	    {
		    		   // timeout exception.
		    	    }
		    }
    
	    private void lookup_name(InetAddress add)
	    	{
	    		// Each lookup gets its own instance, socket and thread, so several hosts can be
	    		// asked at once while this instance keeps listening.
	    		netbios n1=new netbios();
	    		n1.RunSocket(add);
	    	}
	    
	    
	    /**
	     * Reads a node status reply: an answer count byte at offset 56, then 18-byte entries from
	     * offset 57, each a 15-byte name, one suffix byte and two flag bytes.
	     */
	    private void parse_netbios(InetAddress add,byte[] buff,int len)
	          {
	    		String ip=null;
	    		String name=null;
	    		
	    		int i=57;
	    		
	    		// Shorter packets leave no room for any entry.
	    		if (len<=57) 
	    			return;
	    		
	    		//---------- kig pa responsestring !!! --------
	    		if (buff[1]!=(byte)0x1b)
	    			return;
	    		
	    		// only node status (0x21) packets are parsed
	    		if (buff[47]!=(byte)0x21)
	    			return;
	    		
	    		//---------- num answers --------
	    	    byte num_answers=buff[56];
	    	    // The count is a signed byte, so counts of 128 or more read as negative and the
	    	    // packet is dropped.
	    	    if (num_answers<0)
	    	    	return;
	    	    
	    	    for (int k=0;k<num_answers;k++)
	    	    {
	    	    	
	    	    	// An entry at i is read only while i+18 is below len, e.g. the first entry, at
	    	    	// 57, needs len of at least 76.
	    	    	if ((i+18)>=len)
	    	    		return;
	    	    	
	    	    	
	    	    	String g_name = new String(buff, i, 15);

		    	    byte g_num  = buff[i+15];       // computer byte
		    	    byte g_flag = buff[i+16];       // flag byte
		    	    
		    	    // i moves 15 here and 3 more at the end of the loop, one 18-byte entry in all.
		    	    i=i+16-1;
		    	    
	                // Only entries with the high bit of the first flag byte clear and a zero
	                // suffix byte are stored; others are stepped over.
	                if (((g_flag&0x80)==0)&&(g_num==(byte)0))
	                   {
	                      ip=add.getHostAddress();
	    	    		
	    	    		  myconfig.netbioslock.lock();
		    	    		
			    	      // Hosts whose address string is 10 characters or shorter are skipped, and
			    	      // the table holds at most 255 entries.
			    	      if ((myconfig.netbios_antal<255)&&(ip.length()>10))
					    	    {
					    	    	// search for exist name !
					    	    	boolean name_flag=true;
					    	    	// The name is decoded from the bytes in the platform default
					    	    	// charset and trimmed of its space padding.
					    	    	name=g_name.trim();
					    	    	// A known name gets the sender's current address, so a host
					    	    	// that changed address keeps a single entry.
					    	    	for (int k_n2=0;(name!=null)&&(name_flag)&&(k_n2<myconfig.netbios_antal);k_n2++)
			            	           {
								            	           	if (myconfig.netbios_name[k_n2]!=null)
						            	                         if (name.compareTo(myconfig.netbios_name[k_n2])==0)
						            	                         {
						            	                        	 name_flag=false;
						            	                        	 myconfig.netbios_ip[k_n2]=ip;  // update with new ip !
						            	                         }
					            	                            
					    	    	          }
					    	    	
					    	    	// search for old ip !
					    	    	for (int k_n2=0;(ip!=null)&&(name_flag)&&(k_n2<myconfig.netbios_antal);k_n2++)
			            	           {
								            	           	// If the name is new but the address is known, the
								            	           	// entry's generated name is replaced with the
								            	           	// reported one.
								            	           	if (myconfig.netbios_ip[k_n2]!=null)
						            	                         if (ip.compareTo(myconfig.netbios_ip[k_n2])==0)
						            	                         {
						            	                        	 name_flag=false;
						            	                        	 myconfig.netbios_name[k_n2]=g_name.trim();  // update with name !
						            	                         }
			            	                            
					    	          }
	                    	    	    
					    		    // Neither name nor address is known, so a new entry is
					    		    // appended.
					    		    if (name_flag)
					    		          {
					    		    	     myconfig.netbios_name[myconfig.netbios_antal]=name;
								    	     myconfig.netbios_ip[myconfig.netbios_antal]=ip;				            		    	            
									         myconfig.netbios_antal++;
							    	  }							    		   							    	 
					    	    } // if ip.lenght
		    	    
	    	    
		    	      // Released once for each stored entry, matching the lock taken above for it.
		    	      myconfig.netbioslock.unlock();
	                  }
	    	         
	    	         
	    	      i=i+3; // next name entry
	    		
	    	    }   // loop for
	    		
	    	    return;             
	    } 
	    
	    
	    
	//----------------------- sendDiscoveryRequest ---------------------
	public void sendDiscoveryRequest(int udp_type) 
		{
			try
				 {					    
					// Only the first 200-150 = 50 bytes are sent. Type 0x20 goes twice to
					// myconfig.param_netbios_address and is counted in
					// myconfig.antal_netbios_lookup; type 0x21 goes once to remoter.
					byte[] sendData = new byte[200];
					
					
					if (udp_type==0x20)
						myconfig.antal_netbios_lookup++;
					
					for (int k_i=0;k_i<sendData.length;k_i++)
						 sendData[k_i]=0;
					
				    // parse_netbios accepts only replies that carry this same value at offset 1.
				    sendData[1]=0x1b;
				    sendData[5]=1;
				    
				    sendData[12]=0x20;
				    sendData[13]=0x43;
				    sendData[14]=0x4b;
				    
				    for (int k_i=15;k_i<45;k_i++)
					     sendData[k_i]=(byte)0x41;
				    
				    sendData[45]=0;
				    sendData[46]=0;
				
				    // parse_netbios looks for 0x21 at this same offset, so only node status
				    // replies are read for names.
				    sendData[47]=(byte)udp_type;
				    sendData[48]=0;
				    sendData[49]=1;
				    
				    
				    // Resolved for both types, then replaced with remoter for 0x21. A failed
				    // resolution, a null socket or a send error lands in the catch and is only
				    // logged.
				    InetAddress  sendipBroadCast=InetAddress.getByName(myconfig.param_netbios_address);
				    
				    if (udp_type==0x21)
				    	sendipBroadCast=remoter;
				    
				    	
					if (sendipBroadCast!=null)
						{
						   
						   
						   DatagramPacket sendPacket     = new DatagramPacket(sendData, sendData.length-150,sendipBroadCast,137);
						   socket.send(sendPacket);
					
					       // A 1 ms pause separates the two copies of a broadcast.
					       try {Thread.sleep(1);} catch (InterruptedException e) {};
					
						   if (udp_type==0x20)
				               socket.send(sendPacket);
					       
						}
					    
				 }	            	  
			      catch (Exception ex)
			        {
			    	  Log.d("netbios","send failed med "+ex);	   
			        }
		 } // end send request	        

	        
	} // class netbios
