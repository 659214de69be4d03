/*
 * Exposes navigation requests over Android Binder IPC: a version query, navigation to a Location
 * with a variant string, and navigation to a placemark Bundle. NavigationStub registers its
 * descriptor when constructed. Its onTransact maps transaction codes 1 to 3 onto the abstract
 * methods, which a subclass implements. Each reply carries a no-exception header followed by an
 * int result.
 */
package com.bosch.myspin.keyboardlib;

import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface NavigationInterface extends IInterface {

     public abstract int getVersion() throws RemoteException;
     public abstract boolean navigateToLocation(Location location, String variant) throws RemoteException;

     public abstract boolean navigateToPlacemark(Bundle placemark) throws RemoteException;

    public static abstract class NavigationStub extends Binder implements
        NavigationInterface {

        public NavigationStub() {
            super();
            // Each handled case calls enforceInterface with this same descriptor string, so the
            // two strings must stay identical.
            attachInterface(this, "com.bosch.myspin.serversdk.navigation.INavigation");
        }

     /* (non-Javadoc)
     * @see android.os.Binder#onTransact(int, android.os.Parcel, android.os.Parcel, int)
     */
     @Override
     public boolean onTransact(int action, Parcel data, Parcel reply, int flags)
             throws RemoteException {

         boolean result = true;
         switch (action) {
         // Descriptor queries are answered by writing the descriptor string into the reply.
         case Binder.INTERFACE_TRANSACTION: {
         
         reply.writeString("com.bosch.myspin.serversdk.navigation.INavigation");
         }
         break;
         case 1:
         data.enforceInterface("com.bosch.myspin.serversdk.navigation.INavigation");
         int returnVersion = getVersion();
         reply.writeNoException();
         reply.writeInt(returnVersion);
         break;
         case 2:
         data.enforceInterface("com.bosch.myspin.serversdk.navigation.INavigation");
         Location myLocation = null; 
         // A leading int says whether a Location follows; zero passes null on to
         // navigateToLocation.
         if(data.readInt() !=0) {
         myLocation = Location.CREATOR.createFromParcel(data);
         }
         // The variant is read after the optional Location, so the caller must write the fields in
         // that order.
         String myVariant = data.readString();
         
         boolean returnBoolean = navigateToLocation(myLocation, myVariant);
         reply.writeNoException();
         // The boolean travels as an int: 1 for true, 0 for false.
         reply.writeInt(returnBoolean ? 1 : 0);
         
         break;
         case 3:
             data.enforceInterface("com.bosch.myspin.serversdk.navigation.INavigation");
             Bundle myBundle = null;
             if(data.readInt() !=0) {
                 
                 myBundle = Bundle.CREATOR.createFromParcel(data);
             }
             boolean myBoolean = navigateToPlacemark(myBundle);
             reply.writeNoException();
             reply.writeInt(myBoolean ? 1 : 0);     
         
         break;
         default:
         // Unknown codes go to Binder's default handling, whose result is returned.
         result = super.onTransact(action, data, reply, flags);
         }
         return result;
     }
     
     @Override
     public IBinder asBinder() {
         return this;
     }
     }
}
