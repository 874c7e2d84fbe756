/*
 * Moves device-admin ownership and enterprise data from a source package to a destination package,
 * running the work as a chain of State steps on a background handler. A bound caller uses the
 * Update binder's startUpdate. It loads the source and destination packages and uids into static
 * fields, checks who is calling, and then either starts from STATE_IDLE or resumes from the stored
 * state message. The states migrate the enterprise database (proxy admins, every table's adminUid,
 * ADMIN_INFO, LICENSE), then the app-icon database, then the password policies. They then run
 * postUpdate and send a completion or failure broadcast. applyPolicies and cleanUp, open only to
 * the destination package, lock down or tear down the helper packages around the update.
 */
package com.sec.enterprise.knox.UpdateService;

import android.annotation.SuppressLint;
import android.app.Service;
import android.app.admin.IDevicePolicyManager;
import android.app.admin.ProxyDeviceAdminInfo;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BasePasswordPolicy;
import android.app.enterprise.ContextInfo;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.IApplicationPolicy;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PersonaHandle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.UpdateService.Utils.StateMessage;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import host.PackageHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class UpdateService extends Service {
	static String TAG = "_UpdateService:UpdateService";
	/**
	 * Static so the State constants, which have no service instance, can reach it; set in onCreate
	 * and again by loadSrcDstPkgInfo on each binder entry.
	 */
	static Context mContext;

	/**
	 * Held in memory only, so it is STATE_IDLE again after every process start; progress survives
	 * restarts only through the stored state message that startUpdate reads back.
	 */
	static State mState = State.STATE_IDLE;

	/**
	 * The four source and destination fields are written by loadSrcDstPkgInfo on binder threads
	 * and read by the states running later on the handler thread.
	 */
	private static String srcPkg;
	private static String dstPkg;
	private static int srcUid;
	private static int destUid;
	/**
	 * Written by updateEnterpriseDB and read by the MSG_EDM_DB_REVERT branch.
	 */
	private static boolean proxyAdminFailed;
	@SuppressLint("UseSparseArrays")
	private EnterpriseDeviceManager edm;
	/**
	 * Each step is posted here, so steps run one at a time in posting order. Only startUpdate
	 * assigns it, so processMessage must not run before an accepted startUpdate call.
	 */
	private static Handler gHandler;

	/**
	 * Each constant first lets the base processStateMessage record the message, then does its
	 * step. Where the chain continues, it calls changeState and posts the next message, and that
	 * message is handled by whatever mState is when it runs.
	 */
	enum State {
		STATE_IDLE {
			@Override
			void processStateMessage(StateMessage msg, Update update) {
				super.processStateMessage(msg, update);
				// Any other message is recorded and ignored while idle.
				if (msg.equals(StateMessage.MSG_START_UPDATE)) {
					changeState(STATE_KLMS_DB);
					mState.processMessage(StateMessage.MSG_KLMS_DB_UPDATE,
							update);
				}
			}
		},

		/**
		 * This state never changes state itself; the chain pauses here until the klmsagent package
		 * calls startUpdate, which decides between the enterprise DB step and a failed finish.
		 */
		STATE_KLMS_DB {
			@Override
			void processStateMessage(StateMessage msg, Update update) {
				super.processStateMessage(msg, update);
				if (msg.equals(StateMessage.MSG_KLMS_DB_UPDATE)) {
					// Update passes true and revert passes false; in both cases the state stays
					// STATE_KLMS_DB.
					Utils.installKLMS(mContext, true);
				} else if (msg.equals(StateMessage.MSG_KLMS_DB_REVERT)) {
					Utils.installKLMS(mContext, false);
				}

			}
		},

		STATE_ENTERPRISE_DB {
			@Override
			void processStateMessage(StateMessage msg, Update update) {
				super.processStateMessage(msg, update);
				if (msg.equals(StateMessage.MSG_EDM_DB_UPDATE)) {
					// On failure the revert is posted to this same state; it undoes what ran and
					// hands a KLMS revert back to STATE_KLMS_DB.
					if (update.upgradeEDM_DB(srcUid, destUid, srcPkg, dstPkg)) {
						changeState(STATE_DMAPPMGR_DB);
						mState.processMessage(StateMessage.MSG_DMAPPMGR_DB_UPDATE,
								update);
					} else {
						mState.processMessage(StateMessage.MSG_EDM_DB_REVERT,
								update);
					}
				} else if (msg.equals(StateMessage.MSG_EDM_DB_REVERT)) {
					// Swapped arguments run the same migration in reverse, from destination back
					// to source. Its result is not checked. A step that failed to add the proxy
					// admins touched no table, so there is nothing to run in reverse.
					if (!proxyAdminFailed) {
						update.upgradeEDM_DB(destUid, srcUid, dstPkg, srcPkg);
					}
					// The stored MSG_KLMS_DB_REVERT is what later makes a klmsagent call finish
					// the update with FAILURE_EDM_DB_OR_KLMS.
					changeState(STATE_KLMS_DB);
					mState.processMessage(StateMessage.MSG_KLMS_DB_REVERT,
							update);
				}
			}
		},

		STATE_DMAPPMGR_DB {
			@Override
			void processStateMessage(StateMessage msg, Update update) {
				super.processStateMessage(msg, update);
				if (msg.equals(StateMessage.MSG_DMAPPMGR_DB_UPDATE)) {
					boolean res = update.upgradeDMAPPMGR_DB(srcUid, destUid,
							srcPkg, dstPkg);
					// A failure here only sets FAILURE_DMAPP_MGR and does not stop the update.
					if (!res) {
						Utils.setFailureFlag(mContext, Utils.FAILURE_DMAPP_MGR);
					}
					// Both outcomes move on to the password policy step.
					changeState(STATE_DPM);
					mState.processMessage(StateMessage.MSG_DPM_UPDATE, update);
				}
			}
		},

		STATE_DPM {
			@Override
			void processStateMessage(StateMessage msg, Update update) {
				super.processStateMessage(msg, update);
				if (msg.equals(StateMessage.MSG_DPM_UPDATE)) {
					// A false result sets FAILURE_DPM, which STATE_COMPLETE later turns into a
					// failure broadcast.
					boolean res = update.updateDPM(srcUid, destUid);
					if (!res) {
						Utils.setFailureFlag(mContext, Utils.FAILURE_DPM);
					}
					changeState(STATE_PRE_COMPLETION);
					// STATE_PRE_COMPLETION does not look at the message type, so this only serves
					// as the recorded state message.
					mState.processMessage(StateMessage.MSG_UPDATE_SUCCEDED, update);
				}
			}
		},

		STATE_PRE_COMPLETION {
			@Override
			void processStateMessage(StateMessage msg, Update update) {
				super.processStateMessage(msg, update);
				// Runs for any message that reaches this state, including a replayed one after a
				// resume.
				update.postUpdate();
				changeState(STATE_COMPLETE);
				mState.processMessage(StateMessage.MSG_UPDATE_SUCCEDED, update);
			}
		},

		STATE_COMPLETE {
			@Override
			void processStateMessage(StateMessage msg, Update update) {
				super.processStateMessage(msg, update);
				// An earlier flag overrides success. For example, a failed policy copy sets
				// FAILURE_DPM, so even MSG_UPDATE_SUCCEDED ends in the failure intent.
				if (msg.equals(StateMessage.MSG_UPDATE_FAILED)
						|| Utils.getFailureFlag(mContext) != 0) {
					Utils.sendUpdateFailedIntent(mContext,
							Utils.getFailureMsg(mContext));
				} else if (msg.equals(StateMessage.MSG_UPDATE_SUCCEDED)) {
					Utils.sendUpdateCompleteIntent(mContext);
				}

				// Marked done for both outcomes, and this process is idle again, so a later
				// startUpdate resumes here and reports the outcome again.
				Utils.clearUpdateFlag(mContext);
				changeState(STATE_IDLE);
			}
		}

		;

		/**
		 * Locks the State class; it is called from binder threads in startUpdate and from the
		 * handler thread inside the steps.
		 */
		static synchronized void changeState(State newState) {
			Log.d(TAG, "Old State : " + mState);
			Log.d(TAG, "New State : " + newState);
			mState = newState;
		}

		public static synchronized State getState() {
			return mState;
		}

		/**
		 * Dispatches on mState as read when the runnable runs, not on the constant this was called
		 * on, so every caller switches state with changeState before posting.
		 */
		void processMessage(final StateMessage msg, final Update update) {
			gHandler.post(new Runnable() {
				@Override
				public void run() {
					mState.processStateMessage(msg, update);
				}
			});

		}

		/**
		 * Records every handled message so that a resume can map it back to its state.
		 */
		void processStateMessage(StateMessage msg, Update update) {
			Utils.setStateFlag(mContext, msg);
		}
	}

	/**
	 * New instance per bind; every public entry point reloads the static package and uid fields
	 * before acting.
	 */
	public class Update extends IUpdate.Stub {

		@Override
		public boolean startUpdate() throws RemoteException {
			boolean result = false;
			EnterpriseKnoxManager.EnterpriseKnoxSdkVersion mKnoxVersion;
			mKnoxVersion = EnterpriseKnoxManager.getInstance().getVersion();

			// With no enterprise SDK version or any version up to 1.2.0, nothing runs and false is
			// returned.
			switch (mKnoxVersion) {
			case KNOX_ENTERPRISE_SDK_VERSION_NONE:
			case KNOX_ENTERPRISE_SDK_VERSION_1_0:
			case KNOX_ENTERPRISE_SDK_VERSION_1_0_1:
			case KNOX_ENTERPRISE_SDK_VERSION_1_0_2:
			case KNOX_ENTERPRISE_SDK_VERSION_1_1_0:
			case KNOX_ENTERPRISE_SDK_VERSION_1_2_0:
				break;
			default:
				// Refreshes the static fields that the steps posted below will read on the handler
				// thread.
				loadSrcDstPkgInfo();
				int uid = Binder.getCallingUid();
				String callerPkgName = Utils.getPackageNameForUid(mContext,
						uid);
				// Only the klmsagent package and the stored destination package are accepted; any
				// other caller, or an unknown uid, returns false.
				if (callerPkgName == null
						|| (!callerPkgName.equals("com.samsung.klmsagent") && !callerPkgName
								.equals(Utils.getUpdateDstPkg(mContext)))) {
					Log.d(TAG, "Calling pkg cannot start update " + callerPkgName);
					break;
				}

				Utils.UpdateState state = Utils.getUpdateStatus(mContext);

				// Validation runs only before a first start; a resumed update skips it.
				if(state == Utils.UpdateState.UPGRADE_NOTSTARTED && !Verifier.checkValidity(mContext))
				{
					Log.d(TAG, "validation failed");
					Utils.cleanUpOnValidationFailed(getApplicationContext());
					Utils.setFailureFlag(mContext, Utils.FAILURE_VALIDATION);
        			Utils.sendUpdateFailedIntent(getApplicationContext(), Utils.getFailureMsg(mContext));
        			break;
				}

				// Each accepted call starts another background thread and repoints gHandler at it,
				// so steps posted from here on run on this thread.
				HandlerThread handlerThread = new HandlerThread("UpdateHandler",
						android.os.Process.THREAD_PRIORITY_BACKGROUND);
				handlerThread.start();
				gHandler = new Handler(handlerThread.getLooper());

				// The destination package either starts a fresh update or, when the stored status
				// shows one already started while this process is idle, resumes it.
				if (callerPkgName.equals(Utils.getUpdateDstPkg(mContext))) {
					if (Utils.getUpdateStatus(mContext) == Utils.UpdateState.UPGRADE_NOTSTARTED) {
						Utils.setUpdateFlag(mContext);
						mState.processMessage(StateMessage.MSG_START_UPDATE,
								this);
					} else if (mState.equals(State.STATE_IDLE)) {
						Log.d(TAG, "Update Continues...");
						StateMessage msg = Utils.getStateMessage(mContext);
						Log.d(TAG, "update state msg" + msg);
						// For example, a stored MSG_DPM_UPDATE maps back to STATE_DPM and reruns
						// the password policy copy from that point.
						State.changeState(Utils.getStateFromMessage(msg));
						mState.processMessage(msg, this);
					} else {
						Log.d(TAG, "Already updating...");
					}
				} else if (callerPkgName.equals("com.samsung.klmsagent")) {
					// klmsagent calls only take effect while the stored message belongs to
					// STATE_KLMS_DB. A stored revert finishes as FAILURE_EDM_DB_OR_KLMS; anything else
					// moves on to the enterprise DB step.
					StateMessage msg = Utils.getStateMessage(mContext);
					// A klmsagent call is ignored when the stored message belongs to any other
					// state, yet the method still returns true.
					if (Utils.getStateFromMessage(msg) == State.STATE_KLMS_DB) {
						msg = Utils.getStateMessage(mContext);
						if (msg.equals(StateMessage.MSG_KLMS_DB_REVERT)) {
							Utils.setFailureFlag(mContext, Utils.FAILURE_EDM_DB_OR_KLMS);
							State.changeState(State.STATE_COMPLETE);
							mState.processMessage(StateMessage.MSG_UPDATE_FAILED, this);
						} else {
							State.changeState(State.STATE_ENTERPRISE_DB);
							mState.processMessage(StateMessage.MSG_EDM_DB_UPDATE, this);
						}
					}
				}
				// True for every accepted caller, including the "Already updating..." and
				// ignored-klmsagent paths where nothing was posted.
				result = true;
			}
			return result;
		}

		/**
		 * Kept only as the connection handle for the bindService in postUpdate; both callbacks do
		 * nothing.
		 */
		private ServiceConnection tempServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};

		/**
		 * Protects this package from uninstall, force stop and clear data through the owner's
		 * application policy. It then binds to its own CONTAINER_UPDATE_START action, removes the
		 * source's proxy admins and finally deactivates the source admin. Exceptions in the first
		 * part are logged and the later parts still run.
		 */
		private void postUpdate() {
			try {
				ApplicationPolicy appPolicy = new EnterpriseDeviceManager(
						mContext).getApplicationPolicy();
				appPolicy
						.setApplicationUninstallationDisabled("com.sec.enterprise.knox.UpdateService");
				List<String> blacklist = new ArrayList<String>();
				blacklist.add("com.sec.enterprise.knox.UpdateService");
				boolean res = appPolicy
						.addPackagesToForceStopBlackList(blacklist);
				Log.d(TAG, "blacklist forcestop - " + res);
				res = appPolicy.addPackagesToClearDataBlackList(blacklist);
				Log.d(TAG, "blacklist cleardata - " + res);

				Intent intent = new Intent(
						"com.samsung.edm.intent.action.CONTAINER_UPDATE_START");
				intent.setPackage("com.sec.enterprise.knox.UpdateService");
				boolean ret = mContext.bindService(intent,
						tempServiceConnection, BIND_AUTO_CREATE);
				Log.d(TAG, "bindService ret " + ret);

			} catch (Exception e) {
				Log.d(TAG, "exception " + e.getLocalizedMessage());
			}
        // A separate try, so a database failure here still lets the source admin be deactivated
        // below.
        SQLiteDatabase DB = null;
        try {
            DB = SQLiteDatabase.openDatabase("/data/system/enterprise.db",
                    null, SQLiteDatabase.OPEN_READWRITE);
            removeOldProxyAdmin(DB);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(DB != null) DB.close();
        }

			// Reads the source package from Utils again instead of using the static field.
			String srcPkg = Utils.getUpdateSrcPkg(mContext);
			int srcAdmin = Utils.getUidForPackageName(mContext, srcPkg);
			ComponentName srcAdminCN = Utils.getActiveAdminComponentName(
					mContext, srcAdmin);
			if (srcAdminCN != null) {
				Utils.removeActiveAdmin(mContext, srcAdminCN);
			}
		}

		/**
		 * Opens the enterprise database for one migration pass and always closes it. Any exception
		 * stores its stack trace as the failure message and returns false. The revert path calls
		 * this with source and destination swapped.
		 */
		private boolean upgradeEDM_DB(int srcUid, int destUid, String srcPkg, String dstPkg) {
			SQLiteDatabase DB = null;
			try {
				DB = SQLiteDatabase.openDatabase(
						"/data/system/enterprise.db", null,
						SQLiteDatabase.OPEN_READWRITE);
				return updateEnterpriseDB(DB, srcUid, destUid, srcPkg, dstPkg);
			} catch (Exception e) {
				e.printStackTrace();
				Utils.setFailureMsg(
						mContext,
						"Failed with exception in upgradeEDM_DB "
								+ Arrays.toString(e.getStackTrace()));
				return false;
			} finally {
				if (DB != null) {
					DB.close();
				}
			}
		}

		/**
		 * Returns false only when opening or updating the app-icon database throws; the database
		 * is closed either way.
		 */
		private boolean upgradeDMAPPMGR_DB(int srcUid, int destUid, String srcPkg, String dstPkg) {
			boolean result = false;
			SQLiteDatabase DB = null;
			try {
				DB = SQLiteDatabase.openDatabase(
						"/data/system/dmappmgr.db", null,
						SQLiteDatabase.OPEN_READWRITE);
				updateAppIconDB(DB, srcUid, destUid);
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			} finally {
				if (DB != null) {
					DB.close();
				}
			}
			result = true;
			return result;
		}

		/**
		 * Looks up the source admin's proxy rows. For each row it copies the owner's password
		 * policy and then that container's, and ANDs the results. One failed copy makes the result
		 * false, but the other rows are still processed. With no proxy rows only the owner policy
		 * is copied. Any exception returns false.
		 */
		private boolean updateDPM(int srcUid, int destUid) {
			Log.d(TAG, "updateDPM");
	        SQLiteDatabase DB = null;
	        Cursor c;
	        try {
	            DB = SQLiteDatabase.openDatabase(
	                    "/data/system/enterprise.db", null,
	                    SQLiteDatabase.OPEN_READWRITE);
	            c = DB.query("PROXY_ADMIN_INFO", null, "adminUid=?",
	                    new String[] { String.valueOf(srcUid) }, null, null, null);
	            if (c != null && c.getCount() != 0) {
	                c.moveToFirst();
	                boolean result = true;
	                do {
	                    int proxyUid = c.getInt(c.getColumnIndex("proxyUid"));
	                    int containerId;

	                    // Container id of the proxy uid; the container policy below is opened for
	                    // this container, acting as this process's uid.
	                    containerId = PersonaHandle.getPersonaId(proxyUid);

	                    BasePasswordPolicy ownerBpp = edm.getBasePasswordPolicy();
	                    // The owner policy is copied again on every proxy row, not once.
	                    result &= upgradeDPM(ownerBpp, srcUid, destUid);

	                    ContextInfo cxtInfo = new ContextInfo(
	                            android.os.Process.myUid(), containerId);
	                    KnoxContainerManager kmcm = EnterpriseKnoxManager.getInstance()
	                            .getKnoxContainerManager(mContext, cxtInfo);
	                    BasePasswordPolicy containerBpp = kmcm.getBasePasswordPolicy();
	                    result &= upgradeDPM(containerBpp, srcUid, destUid);

	                } while (c.moveToNext());
	                return result;
	            } else {
	                Log.d(TAG, "There's no proxy admin for " + srcUid);
	                BasePasswordPolicy oldAdminbpp = edm.getBasePasswordPolicy();
	                return upgradeDPM(oldAdminbpp, srcUid, destUid);
	            }

	        } catch (Exception e) {
	            e.printStackTrace();
	            return false;
	        } finally {
	            if (DB != null) {
	                DB.close();
	            }
	        }
		}

		/**
		 * Stricter than startUpdate: only the destination package passes, and the klmsagent
		 * package is refused.
		 */
		private boolean validateCaller() {
			int uid = Binder.getCallingUid();
			String callerPkgName = Utils.getPackageNameForUid(mContext, uid);
			boolean result;
			if (callerPkgName != null && callerPkgName.equals(Utils.getUpdateDstPkg(mContext))) {
				result = true;
			} else {
				Log.d(TAG, "Calling pkg cannot start update " + callerPkgName);
				result = false;
			}
			return result;
		}

		/**
		 * Both uids must be active admins. The destination is then marked non-removable, and a
		 * failure there is only logged. Acting as the source admin, it blocks uninstalling this
		 * package and the klmsagent package and adds both to the force-stop and clear-data
		 * blacklists. True only when no exception occurred.
		 */
		public boolean applyPolicies() throws RemoteException {
			boolean result = false;
			loadSrcDstPkgInfo();
			if(!validateCaller()) {
				Log.d(TAG, "Caller doesnt have permission");
				return result;
			}
			SQLiteDatabase DB = null;
			try {
				DB = SQLiteDatabase.openDatabase("/data/system/enterprise.db", null,
						SQLiteDatabase.OPEN_READWRITE);
				ComponentName sourceCN = Utils.getActiveAdminComponentName(mContext, srcUid);
				ComponentName destCN = Utils.getActiveAdminComponentName(mContext, destUid);
				if(sourceCN == null || destCN == null) {
					Log.d(TAG, "src or dst is not an active admin ");
					return result;
				}
				if (!setAdminRemovable(DB, destUid, 0)) {
					Log.d(TAG, "Failed to set admin removable false for dstPkg");
				}
				// The context carries srcUid, so these application policies are applied on behalf
				// of the source admin.
				ContextInfo cxtInfo = new ContextInfo(srcUid);
				IApplicationPolicy appPolicy = IApplicationPolicy.Stub.asInterface(ServiceManager
						.getService("application_policy"));
				appPolicy.setApplicationUninstallationDisabled(cxtInfo, "com.sec.enterprise.knox.UpdateService",
						true);
				appPolicy.setApplicationUninstallationDisabled(cxtInfo, "com.samsung.klmsagent", true);

				List<String> blacklist = new ArrayList<String>();
				blacklist.add("com.sec.enterprise.knox.UpdateService");
				blacklist.add("com.samsung.klmsagent");
				boolean res = appPolicy.addPackagesToForceStopBlackList(cxtInfo, blacklist);
				Log.d(TAG, "blacklist forcestop - " + res);
				res = appPolicy.addPackagesToClearDataBlackList(cxtInfo, blacklist);
				Log.d(TAG, "blacklist cleardata - " + res);
			} catch (Exception e) {
				Log.d(TAG, "Exception caught" + e.getMessage());
				e.printStackTrace();
				return result;
			} finally {
				if(DB != null) {
					DB.close();
				}
			}
			result = true;
			Log.d(TAG, "apply policy is successful");
			return result;
		}

		/**
		 * Undoes applyPolicies and removes the helper packages. It makes the destination
		 * removable, deactivates and uninstalls it, lifts the uninstall block and the blacklists,
		 * and then uninstalls the klmsagent package and this package itself.
		 */
		public boolean cleanUp() throws RemoteException {
			boolean result = false;
			loadSrcDstPkgInfo();
			if(!validateCaller()) {
				Log.d(TAG, "Caller doesnt have permission");
				return result;
			}
			SQLiteDatabase DB = null;
			try {
				DB = SQLiteDatabase.openDatabase("/data/system/enterprise.db", null,
						SQLiteDatabase.OPEN_READWRITE);

				// If the destination has no ADMIN_INFO row, false is returned before anything is
				// deactivated or uninstalled.
				if (!setAdminRemovable(DB, destUid, 1)) {
					Log.d(TAG, "Failed to set admin removable true for dstPkg");
					return result;
				}
				ComponentName dstAdminCN = Utils.getActiveAdminComponentName(mContext, destUid);
				if (dstAdminCN != null) {
					Utils.removeActiveAdmin(mContext, dstAdminCN);
				}
				Utils.uninstallPkg(mContext, Utils.getUpdateDstPkg(mContext));

				ContextInfo cxtInfo = new ContextInfo(srcUid);
				IApplicationPolicy appPolicy = IApplicationPolicy.Stub.asInterface(ServiceManager
						.getService("application_policy"));

				appPolicy.setApplicationUninstallationDisabled(cxtInfo, "com.sec.enterprise.knox.UpdateService",
						false);
				appPolicy.setApplicationUninstallationDisabled(cxtInfo, "com.samsung.klmsagent", false);

				// A blacklist failure returns false here, so neither helper package is
				// uninstalled.
				try {
					List<String> blacklist = new ArrayList<String>();
					blacklist.add("com.sec.enterprise.knox.UpdateService");
					blacklist.add("com.samsung.klmsagent");
					boolean res = appPolicy.removePackagesFromForceStopBlackList(cxtInfo, blacklist);
					Log.d(TAG, "blacklist forcestop - " + res);
					res = appPolicy.removePackagesFromClearDataBlackList(cxtInfo, blacklist);
					Log.d(TAG, "blacklist cleardata - " + res);
				} catch (Exception e) {
					e.printStackTrace();
					return result;
				}
				Utils.uninstallPkg(mContext, "com.samsung.klmsagent");
				Utils.selfUninstall(mContext);
			} catch (Exception e) {
				Log.d(TAG, "Found exception " + e.getMessage());
				e.printStackTrace();
				return result;
			} finally {
				if(DB != null) {
					DB.close();
				}
			}
			result = true;
			Log.d(TAG, "cleanup is successful");
			return result;
		}

		/**
		 * Returns false only when ADMIN_INFO has no row for the uid. Otherwise true, whether or
		 * not a write was needed. For example, stored 1 with a request of 0 makes one update, and
		 * stored 0 with a request of 0 writes nothing.
		 */
		private boolean setAdminRemovable(SQLiteDatabase DB, int dstAdminUid,
				int canRemove) {
			ContentValues values = new ContentValues();
			Cursor c;
			int removable;
			boolean result = false;
			c = DB.query("ADMIN_INFO", new String[] { "canRemove" },
					"adminUid=?", new String[] { String.valueOf(dstAdminUid) },
					null, null, null);
			if (c != null && c.getCount() != 0) {
				c.moveToFirst();
				removable = c.getInt(c.getColumnIndex("canRemove"));
				values.put("canRemove", canRemove);
				if(canRemove != removable) {
					try {
						DB.beginTransaction();
						DB.update("ADMIN_INFO", values, "adminUid=?",
								new String[] { String.valueOf(dstAdminUid) });
						DB.setTransactionSuccessful();
					} finally {
						DB.endTransaction();
					}
				}
				else {
					Log.d(TAG, "Admin Removable policy already set");
				}
				Log.d(TAG, "Admin Removable Successful");
				result = true;
			} else {
				Log.d(TAG,"Admin not activated/ not present in table");
			}
			return result;
		}
	}

	/**
	 * Only the UPDATE_START action gets a binder, and each such bind gets a new Update; any other
	 * action gets null.
	 */
	public IBinder onBind(Intent intent) {
		if ("com.samsung.edm.intent.action.UPDATE_START".equals(intent.getAction())) {
			Log.d(TAG, "onBind : Successful");
			return new Update();
		} else {
			Log.d(TAG, "onBind : Failed - Invalid action");
			return null;
		}
	}

	public void onCreate() {
		Log.d(TAG, "onCreate");
		mContext = getBaseContext();
		edm = new EnterpriseDeviceManager(mContext);
	}

	/**
	 * Must run before the statics are read. It resolves the stored package names to uids and
	 * rebuilds the context and enterprise manager.
	 */
	private void loadSrcDstPkgInfo() {
		mContext = getBaseContext();
		edm = new EnterpriseDeviceManager(mContext);
		srcPkg = Utils.getUpdateSrcPkg(mContext);
		dstPkg = Utils.getUpdateDstPkg(mContext);
		srcUid = Utils.getUidForPackageName(mContext, srcPkg);
		destUid = Utils.getUidForPackageName(mContext, dstPkg);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Proxy admins are added first, and if that fails no table is touched. Otherwise, every table
	 * except the three admin tables has its rows moved from srcUid to destUid, and also from each
	 * proxy uid to the destination's uid in the same container. ADMIN_INFO, the constrained files
	 * and LICENSE follow. Returns true once the proxy step has passed.
	 */
	@SuppressLint("UseSparseArrays")
	private boolean updateEnterpriseDB(SQLiteDatabase DB, int srcUid,
			int destUid, String srcPkg, String dstPkg) {
		proxyAdminFailed = !addProxyAdminForUpdate(DB, srcUid, destUid);
		if (!proxyAdminFailed) {
			List<String> tables = getAlltable(DB);
			for(String table : tables) {
				if (!table.equals("ADMIN") && !table.equals("ADMIN_INFO")
						&& !table.equals("PROXY_ADMIN_INFO")) {
					updateAdmin(DB, table, srcUid, destUid, srcPkg, dstPkg);

					// Re-queried for every table. In a reverse pass srcUid is the destination uid,
					// so the proxy rows added during the forward pass are the ones found.
					Cursor c = DB.query("PROXY_ADMIN_INFO", null, "adminUid=?",
							new String[] { String.valueOf(srcUid) }, null, null,
							null);
					if (c != null && c.getCount() != 0) {
						c.moveToFirst();
						do {
							Log.d(TAG, "Migrating for proxy admin");
							int srcproxyUid = c.getInt(c.getColumnIndex("proxyUid"));
							int containerId = PersonaHandle.getPersonaId(srcproxyUid);
							// The destination proxy uid is the destination uid placed in the same
							// container as the source proxy. For example, a source proxy in
							// container N maps to getUid(N, destUid).
							int destproxyuid = PersonaHandle.getUid(containerId, destUid);
							updateAdmin(DB, table, srcproxyUid, destproxyuid,srcPkg, dstPkg);

						} while (c.moveToNext());
					}
				}
			}
			updateAdmin_ADMIN_INFO(DB, srcUid, destUid);
			removeConstrained();
			updateLicenseTable(DB, srcPkg, dstPkg);

			return true;
		} else {
			String message = "Add Proxy Admin Failed";
			try {
				// Builds a stack trace of this point without throwing, only to append it to the
				// failure message.
				Exception e = new Exception();
				message += Arrays.toString(e.getStackTrace());
			} catch (Exception e) {
			}
			Utils.setFailureMsg(
					mContext,
					"Failed to addproxyAdmin in updateEnterpriseDB " + message);
			return false;
		}
	}

	/**
	 * If LICENSE already has a row for dstPkg, nothing changes. Otherwise the source's row is
	 * renamed to dstPkg with the destination's versionName, or "1.0" when package info could not
	 * be read. License permissions are granted only if a row was actually renamed.
	 */
	private void updateLicenseTable(SQLiteDatabase DB, String srcPkg, String dstPkg) {
		int count;
		IPackageManager iPackageManager = IPackageManager.Stub
				.asInterface(ServiceManager.getService("package"));
		Cursor c = DB.query("LICENSE", null, "pkgName=?",
				new String[] { dstPkg }, null, null, null);
		if (c != null && (c.getCount() != 0)) {
			Log.d(TAG, "a1");
		} else {
			PackageInfo info = null;
            try {
                info = iPackageManager.getPackageInfo(dstPkg, 0, 0);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
			ContentValues values = new ContentValues();
			values.put("pkgName", dstPkg);
			if (info != null) values.put("pkgVersion", info.versionName);
			else values.put("pkgVersion", "1.0");

			try {
				DB.beginTransaction();
				// SQLite matches table names without regard to case, so "License" is the same
				// table as the LICENSE queried above.
				count = DB.update("License", values, "pkgName=?", new String[] { srcPkg });
				DB.setTransactionSuccessful();
			} finally {
				DB.endTransaction();
			}

			if (count != 0) {
				try {
					PackageHost.setLicensePermissions(iPackageManager, dstPkg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns every name sqlite_master lists with type "table", in cursor order, or an empty list
	 * when there are none.
	 */
	private List<String> getAlltable(SQLiteDatabase DB) {
		Cursor c;
		List<String> tables = new ArrayList<String>();
		c = DB.query("sqlite_master", new String[] { "name" }, "type=?",
				new String[] { "table" }, null, null, null);
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				tables.add(c.getString(0));
				c.moveToNext();
			}
		}
		return tables;
	}

	/**
	 * Copies each password setting from the source's active admin component to the destination's
	 * on the same policy object. Returns false when either uid has no active admin or any call
	 * throws. A throw partway leaves the settings before it already copied.
	 */
	private boolean upgradeDPM(BasePasswordPolicy bpp, int srcUid, int destUid) {

		boolean result = false;

		try {
			ComponentName oldComponentName = Utils
					.getActiveAdminComponentName(mContext, srcUid);
			ComponentName newComponentName = Utils.getActiveAdminComponentName(
					mContext, destUid);
			if (oldComponentName != null && newComponentName != null) {
				int quality = bpp.getPasswordQuality(oldComponentName);
				bpp.setPasswordQuality(newComponentName, quality);

				int minUpperCase = bpp
						.getPasswordMinimumUpperCase(oldComponentName);
				bpp.setPasswordMinimumUpperCase(newComponentName, minUpperCase);

				int minLowerCase = bpp
						.getPasswordMinimumLowerCase(oldComponentName);
				bpp.setPasswordMinimumLowerCase(newComponentName, minLowerCase);

				int minSymbols = bpp
						.getPasswordMinimumSymbols(oldComponentName);
				bpp.setPasswordMinimumSymbols(newComponentName, minSymbols);

				int minNumeric = bpp
						.getPasswordMinimumNumeric(oldComponentName);
				bpp.setPasswordMinimumNumeric(newComponentName, minNumeric);

				int minNonLetter = bpp
						.getPasswordMinimumNonLetter(oldComponentName);
				bpp.setPasswordMinimumNonLetter(newComponentName, minNonLetter);

				int minLetters = bpp
						.getPasswordMinimumLetters(oldComponentName);
				bpp.setPasswordMinimumLetters(newComponentName, minLetters);

				int minLength = bpp.getPasswordMinimumLength(oldComponentName);
				bpp.setPasswordMinimumLength(newComponentName, minLength);

				int historyLength = bpp
						.getPasswordHistoryLength(oldComponentName);
				bpp.setPasswordHistoryLength(newComponentName, historyLength);

				int failedPwds = bpp
						.getMaximumFailedPasswordsForWipe(oldComponentName);
				bpp.setMaximumFailedPasswordsForWipe(newComponentName,
						failedPwds);

				long maxTimeToLock = bpp.getMaximumTimeToLock(oldComponentName);
				bpp.setMaximumTimeToLock(newComponentName, maxTimeToLock);

				int failedPwdForWipe = bpp
						.getMaximumFailedPasswordsForWipe(oldComponentName);
				bpp.setMaximumFailedPasswordsForWipe(newComponentName,
						failedPwdForWipe);

				long pwdExpirationTimeout = bpp
						.getPasswordExpirationTimeout(oldComponentName);
				bpp.setPasswordExpirationTimeout(newComponentName,
						pwdExpirationTimeout);

				result = true;
			} else {
				Log.d(TAG, "Not an active admin");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * Each proxy row found is deactivated through the device policy service. The delete below
	 * removes every PROXY_ADMIN_INFO row for srcUid.
	 */
	private void removeOldProxyAdmin(SQLiteDatabase DB) {
		ComponentName cn;
		Cursor c;
		Log.d(TAG, "removeOldProxyAdmin");
		IDevicePolicyManager mDPMService = IDevicePolicyManager.Stub
				.asInterface(ServiceManager
						.getService(Context.DEVICE_POLICY_SERVICE));

		c = DB.query("PROXY_ADMIN_INFO", null, "adminUid=?",
				new String[] { String.valueOf(srcUid) }, null, null, null);
		if (c != null && c.getCount() != 0) {
			c.moveToFirst();
			do {
				// The proxy uid is looked up as an adminUid in ADMIN_INFO to get that proxy's
				// flattened component name.
				int key = c.getInt(c.getColumnIndex("proxyUid"));
				try {
					Cursor a = DB.query("ADMIN_INFO", new String[] { "adminName" },
							"adminUid=?", new String[] { String.valueOf(key) },
							null, null, null);
					if (a != null && a.getCount() != 0) {
						a.moveToFirst();
						cn = ComponentName.unflattenFromString(a.getString(0));
						// Deactivation is done in the container that the proxy uid belongs to.
						int containerId = PersonaHandle.getPersonaId(key);
						Log.d(TAG, "remove proxy admin - uid : " + key
								+ " / container id : " + containerId);
						mDPMService.removeActiveAdmin(cn, containerId);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG, "exception " + e.toString());
				}
			} while (c.moveToNext());
		}

		// Runs even when deactivations failed, since each failure is caught inside the loop.
		try {
			DB.beginTransaction();
			DB.delete("PROXY_ADMIN_INFO", "adminUid=?",
					new String[] { String.valueOf(srcUid) });
			DB.setTransactionSuccessful();
		} finally {
			DB.endTransaction();
		}
	}

	/**
	 * For each source proxy row, builds proxy info from the destination admin's receiver, resolved
	 * in the destination's user. It writes a row keyed by the destination uid in that container,
	 * then activates the destination admin there. Returns true when the source has no proxy rows.
	 */
	@SuppressLint("UseSparseArrays")
	private boolean addProxyAdminForUpdate(SQLiteDatabase DB, int srcUid,
			int destUid) {

		int containerId;
		ProxyDeviceAdminInfo pdai;
		ComponentName componentName;
		ResolveInfo resolveInfo;

		Cursor c = DB.query("PROXY_ADMIN_INFO", null, "adminUid=?",
				new String[] { String.valueOf(srcUid) }, null, null, null);
		if (c != null && c.getCount() != 0) {
			c.moveToFirst();
			do {
				int proxyUid = c.getInt(c.getColumnIndex("proxyUid"));
				containerId = PersonaHandle.getPersonaId(proxyUid);

				componentName = Utils.getActiveAdminComponentName(mContext,
						destUid);
				resolveInfo = getResolveInfo(componentName, destUid);

				try {
					// Any failure building the proxy info or writing its row stops the loop and
					// returns false.
					pdai = new ProxyDeviceAdminInfo(resolveInfo, mContext);
					addProxyAdmin(DB, pdai,
							PersonaHandle.getUid(containerId, destUid),
							componentName, destUid);
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG, "exception " + e.toString());
					return false;
				}

				try {
					Log.d(TAG, "activate admin : " + componentName + "/"
							+ containerId);
					edm.activateAdminForUser(componentName, false, containerId);
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG, "exception " + e.toString());
					// An activation failure, like a proxy info failure, aborts the enterprise DB step.
					return false;
				}
			} while (c.moveToNext());
		} else {
			Log.d(TAG, "no proxy admin for " + srcUid);
		}
		return true;
	}

	/**
	 * Deletes each entry directly inside the constrained directory. Any exception, including list
	 * returning null when the path is not a directory, is swallowed.
	 */
	private void removeConstrained() {
		try {
			File dir = new File("/efs/constrained");
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				new File(dir, children[i]).delete();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads the source's canRemove, defaulting to 1 when there is no row, then makes the source
	 * removable. Only a 0 is carried over. Source 0 ends as source 1 and destination 0, while
	 * source 1 leaves the destination's value as it was.
	 */
	private void updateAdmin_ADMIN_INFO(SQLiteDatabase mDB,
			int srcAdminUid, int dstAdminUid) {
		Cursor c;
		int canRemove = 1;
		ContentValues values = new ContentValues();

		c = mDB.query(
				"ADMIN_INFO",
				new String[] { "canRemove" },
				"adminUid=?",
				new String[] { String.valueOf(srcAdminUid) }, null, null,
				null);
		if (c != null && c.getCount() != 0) {
			c.moveToFirst();
			canRemove = c.getInt(c.getColumnIndex("canRemove"));
		}

		values.clear();
		values.put("canRemove", 1);
		try {
			mDB.beginTransaction();
			mDB.update("ADMIN_INFO", values, "adminUid=?",
					new String[] { String.valueOf(srcAdminUid) });
			mDB.setTransactionSuccessful();
		} finally {
			mDB.endTransaction();
		}

		Log.d(TAG, "dest's canRemove : " + canRemove);
		if (canRemove == 0){
			values.clear();
			values.put("canRemove", canRemove);
			try {
				mDB.beginTransaction();
				mDB.update("ADMIN_INFO", values, "adminUid=?",
						new String[] { String.valueOf(dstAdminUid) });
				mDB.setTransactionSuccessful();
			} finally {
				mDB.endTransaction();
			}
		}
	}

	/**
	 * Deletes the destination's existing rows first, so that after the move the table holds only
	 * the source's rows under dstAdminUid. SQLite errors in these two steps are logged and
	 * skipped, which is how tables without an adminUid column pass through.
	 */
	private void updateAdmin(SQLiteDatabase mDB, String table, int srcAdminUid, int dstAdminUid, String srcPkg, String dstPkg) {
		ContentValues values = new ContentValues();

		try {
			mDB.beginTransaction();
			mDB.delete(table, "adminUid=?", new String[] { String.valueOf(dstAdminUid) });
			mDB.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			mDB.endTransaction();
		}

		values.clear();
		values.put("adminUid", dstAdminUid);
		try {
			mDB.beginTransaction();
			mDB.update(table, values, "adminUid=?",
					new String[] { String.valueOf(srcAdminUid) });
			mDB.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			mDB.endTransaction();
		}

		// Runs after the move, so it matches rows by dstAdminUid and renames only those still
		// naming the source package.
		if (table.equals("APPLICATION") || table.equals("DNSPerApp") || table.equals("ApplicationDefault")){
			values.clear();
			values.put("packageName", dstPkg);
			String[] args = { String.valueOf(dstAdminUid), String.valueOf(srcPkg) };
			try {
				mDB.beginTransaction();
				mDB.update(table, values, "adminUid=? AND packageName=?", args);
				mDB.setTransactionSuccessful();
			} finally {
				mDB.endTransaction();
			}
		}

		// updating client certificate manager package name
		if (table.equals("ClientCertificateManagerTable")){
			values.clear();
			values.put("pkgName", dstPkg);
			String[] args = { String.valueOf(dstAdminUid), String.valueOf(srcPkg) };
			try {
				mDB.beginTransaction();
				mDB.update(table, values, "adminUid=? AND pkgName=?", args);
				mDB.setTransactionSuccessful();
			} finally {
				mDB.endTransaction();
			}
		}
	}

	/**
	 * Same delete-then-move as updateAdmin, keyed on nameowner. Exceptions are not caught here, so
	 * they make upgradeDMAPPMGR_DB return false.
	 */
	private void updateAppIconDB(SQLiteDatabase mDB, int srcAdminUid,
			int dstAdminUid) {
		Log.d(TAG, "updateAppIconDB");
		try {
			mDB.beginTransaction();
			mDB.delete("ApplicationIcon", "nameowner=?",
					new String[] { String.valueOf(dstAdminUid) });
			mDB.setTransactionSuccessful();
		} finally {
			mDB.endTransaction();
		}

		ContentValues values = new ContentValues();
		values.clear();
		values.put("nameowner", dstAdminUid);
		try {
			mDB.beginTransaction();
			mDB.update("ApplicationIcon", values, "nameowner=?",
					new String[] { String.valueOf(srcAdminUid) });
			mDB.setTransactionSuccessful();
		} finally {
			mDB.endTransaction();
		}
	}

	/**
	 * Deletes every PROXY_ADMIN_INFO row for the proxy uid inside one transaction; SQLite errors
	 * are logged and not rethrown.
	 */
	public void removeProxyAdmin(SQLiteDatabase mDB, int proxyUid) {
		try {
			mDB.beginTransaction();
			mDB.delete("PROXY_ADMIN_INFO", "proxyUid=?",
					new String[] { String.valueOf(proxyUid) });
			mDB.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			mDB.endTransaction();
		}
	}

	/**
	 * Upsert keyed by proxyUid: update first, and insert only when no row matched. Permissions are
	 * joined with ';', so ["a","b"] is stored as "a;b". The permissions column is left unset when
	 * the first entry is null.
	 */
	private void addProxyAdmin(SQLiteDatabase mDB, ProxyDeviceAdminInfo proxyAdmin, int proxyUid,
			ComponentName adminComponentName, int adminUid) {
		Log.d(TAG, "addProxyAdmin");
		ContentValues values = new ContentValues();
		values.put("adminUid", adminUid);
		values.put("componentName", adminComponentName.flattenToString());
		values.put("proxyUid", proxyUid);
		values.put("proxyComponentName", proxyAdmin.getComponent().flattenToString());
		values.put("proxyType", proxyAdmin.getType());

		String serializedPerms = proxyAdmin.getRequestedPermissions().get(0);
		if (serializedPerms != null) {
			for (int i = 1; i < proxyAdmin.getRequestedPermissions().size(); i++) {
				serializedPerms += ";" + proxyAdmin.getRequestedPermissions().get(i);
			}
			values.put("permissions", serializedPerms);
		}
		try {
			mDB.beginTransaction();
			if(mDB.update("PROXY_ADMIN_INFO", values, "proxyUid=?",
					new String[] { String.valueOf(proxyUid) }) <= 0) {
				mDB.insert("PROXY_ADMIN_INFO", null, values);
			}
			mDB.setTransactionSuccessful();
		} finally {
			mDB.endTransaction();
		}
	}

	/**
	 * Resolves broadcast receivers for the exact component in the user that owns uid; returns the
	 * first match, or null when there are none.
	 */
	private ResolveInfo getResolveInfo(ComponentName componentName, int uid) {
		ResolveInfo resolveInfo;
		Intent resolveIntent = new Intent();
		List<ResolveInfo> infos;
		resolveIntent.setComponent(componentName);

		infos = mContext
				.getPackageManager()
				.queryBroadcastReceivers(resolveIntent,
						PackageManager.GET_META_DATA, UserHandle.getUserId(uid));
		if (infos == null || infos.isEmpty())
			resolveInfo = null;
		else
			resolveInfo = infos.get(0);

		Log.d(TAG, "getResolveInfo ");
		return resolveInfo;
	}
}
