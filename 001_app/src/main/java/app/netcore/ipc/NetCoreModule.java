/*
 * Binder interface for a remote service: getters return parcelable records, string lists, byte
 * data or booleans; setDns, configureInterface and restart issue commands; and registerCallback
 * hands the service a NetCoreCallback. NetCoreModuleProxy implements each method as one transact
 * call.
 */
package app.netcore.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import app.data.FatalError;
import com.dorsazo.data.ClientInfo;
import com.dorsazo.data.DnsInfo;
import com.dorsazo.data.EnvInfo;
import com.dorsazo.data.Lookup;
import com.dorsazo.data.NetCoreConfig;
import com.dorsazo.data.TimeSyncInfo;
import com.dorsazo.data.Token;
import com.dorsazo.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

public interface NetCoreModule extends IInterface {
	public EnvInfo getEnvInfo()  throws RemoteException;

	public Lookup getLookup()  throws RemoteException;

	public UserInfo getUserInfo()  throws RemoteException;

	public ClientInfo getClientInfo()  throws RemoteException;

	public TimeSyncInfo getTimeSync()  throws RemoteException;

	public Token getToken()  throws RemoteException;

	/**
	 * Raw List; the proxy fills it with Strings read from the reply.
	 */
	public List getAddresses()  throws RemoteException;

	public DnsInfo getDnsInfo(String str)  throws RemoteException;

	public void setDns(DnsInfo dnsInfo)  throws RemoteException;

	public NetCoreConfig getConfig()  throws RemoteException;

	public void registerCallback(NetCoreCallback NetCoreCallback, int i)  throws RemoteException;

	public void restart()  throws RemoteException;

	public void configureInterface(String str, int i, int i2, int i3, int i4, String str2)  throws RemoteException;

	public boolean isReachable(String str)  throws RemoteException;

	public boolean isBlocked(String str)  throws RemoteException;

	public ArrayList getInterfaces()  throws RemoteException;

	public byte[] fetchBytes(String str)  throws RemoteException;

	/**
	 * Declares no RemoteException, yet the proxy still makes a binder call and rethrows any
	 * failure unchecked.
	 */
	public FatalError getState() ;
}
