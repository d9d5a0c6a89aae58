package com.to.auralismdm.mdm.message;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.app.App;

import java.util.Arrays;

public class ManagedApplicationListRequest extends AbstractMdmMessage
        implements MdmCommand {
    public static final String TAG = "com.to.auralis.ManagedApplicationList";
    public static final String TYPE = "ManagedApplicationList";

    protected NSObject[] identifiers;

    public ManagedApplicationListRequest(NSDictionary dict) {
        super(dict);
        // Left null when the command has no filter, which getResult reads as "include all".
        identifiers = parser.getDictionary("Command").getArray("Identifiers");
    }

    /**
     * Keys the reply by app identifier; a second app with the same identifier overwrites the first
     * entry. Without "Identifiers" every managed app is listed, else only the requested ones.
     */
    @Override
    public MdmResult getResult(Context context) {
        NSDictionary apps = new NSDictionary();
        for (App app : AuralisAgent.getInstance(context).getDevice().getManagedApps()) {
            // Matching wraps the app identifier in an NSString and relies on its equality; the
            // list view is rebuilt for each app.
            if (identifiers != null && !Arrays.asList(identifiers).contains(new NSString(app.identifier)))
                continue;
            NSDictionary appInfo = new NSDictionary();
            // Status is computed at reply time from the current context.
            appInfo.put("Status", app.getStatus(context));
            apps.put(app.identifier, appInfo);
        }
        return new ManagedApplicationListResult(this, MdmResult.Status.Acknowledged, apps);
    }

    class ManagedApplicationListResult extends AbstractMdmResult
            implements MdmResult {
        private NSDictionary apps;

        protected ManagedApplicationListResult(MdmCommand command, Status status, NSDictionary apps) {
            super(command, status);
            this.apps = apps;
        }

        @Override
        public NSDictionary getDictionary(Context context) {
            NSDictionary dict = super.getDictionary(context);
            if (!status.equals(Status.Error))
                dict.put("ManagedApplicationList", apps);
            return dict;
        }
    }
}
