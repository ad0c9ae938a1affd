package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPackageStatsObserver extends IInterface
{
    void onGetStatsCompleted(PackageStats stats, boolean succeeded) throws RemoteException;
    
    /**
     * Binder stub that unmarshals incoming transactions and forwards them to onGetStatsCompleted;
     * subclasses supply onGetStatsCompleted.
     */
    public abstract class Stub
            extends Binder
            implements IPackageStatsObserver
    {

        public Stub()
        {
            // Registers this object under the descriptor so in-process lookups return it directly
            // and enforceInterface tokens match.
            attachInterface(this, "android.content.pm.IPackageStatsObserver");
        }

        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);

                case INTERFACE_TRANSACTION:
                    reply.writeString("android.content.pm.IPackageStatsObserver");
                    return true;

                // Stats callback: optional PackageStats followed by the result flag
                case 1:
                    // Rejects a parcel whose interface token differs from this descriptor.
                    data.enforceInterface("android.content.pm.IPackageStatsObserver");
                    PackageStats stats = null;
                    // A zero int means the sender wrote no stats, so onGetStatsCompleted receives null; the reads
                    // must follow the writer's order.
                    if (0 != data.readInt())
                    {
                        stats = (PackageStats) PackageStats.CREATOR.createFromParcel(data);
                    }
                    boolean succeeded = 0 != data.readInt();
                    onGetStatsCompleted(stats, succeeded);
                    return true;
                    
            }
        }
    }
}
