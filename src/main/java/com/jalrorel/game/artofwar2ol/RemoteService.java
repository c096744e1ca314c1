package com.jalrorel.game.artofwar2ol;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

// Binder-based IPC interface
public interface RemoteService extends IInterface
{
	// Sends a request bundle and returns the response bundle
	Bundle sendRequest(Bundle requestBundle) throws RemoteException;
}
