package app.vpn;

import android.content.DialogInterface;

/**
 * Dialog base that reports each dismiss, cancel or close to one DialogResultListener with its
 * class and dialogId.
 */
public abstract class BaseDialogActivity extends BaseDialogFragment {
   public int dialogId = 0;

   /**
    * Goes straight to the parent dismiss, skipping the listener call the override adds.
    */
   public final void dismissSafely() {
      super.d();
   }

   @Override
   public void d() {
      super.d();
      this.notifyListener();
   }

   @Override
   public void c() {
      super.c();
      this.notifyListener();
   }

   @Override
   public void onCancel(DialogInterface dialog) {
      super.onCancel(dialog);
      this.notifyListener();
   }

   private void notifyListener() {
      // X() is tried first, then F() if that is null. q() is consulted only when that result is
      // not a listener, so at most one listener is notified.
      Object resultReceiver = this.X();
      if(resultReceiver == null) {
         resultReceiver = this.F();
      }

      if(resultReceiver instanceof BaseDialogActivity.DialogResultListener) {
         ((BaseDialogActivity.DialogResultListener)resultReceiver).onDialogResult(this.getClass(), this.dialogId);
         return;
      }

      Object parentFragment = this.q();
      if(parentFragment instanceof BaseDialogActivity.DialogResultListener) {
         ((BaseDialogActivity.DialogResultListener)parentFragment).onDialogResult(this.getClass(), this.dialogId);
      }

   }

   /**
    * Returns true only when a new dialog is shown under tag. When before is true, a fragment
    * already under tag is dismissed first. A fragment found there blocks the show unless Z() is
    * false or its g() dialog exists and is not showing.
    */
   public final boolean showFragment(HostActivity activity, String tag, boolean before) {
      if(activity == null) {
         return false;
      } else {
         try {
            Object f = activity.n().findFragmentByTag(tag);
            BaseDialogFragment df = f instanceof BaseDialogFragment?(BaseDialogFragment)f:null;
            if(df != null && before) {
               df.d();
            }

            if(!(df != null && df.Z() && (df.g() == null || df.g().isShowing()))) {
               e(activity.n(), tag);
               return true;
            }
         } catch (IllegalStateException ignored) {
            ;
         }

         return false;
      }
   }

   /**
    * A missing fragment and an IllegalStateException are both no-ops.
    */
   public static void dismissFragment(HostActivity activity, String tag) {
      try {
         Object f = activity.n().findFragmentByTag(tag);
         BaseDialogFragment df = f instanceof BaseDialogFragment?(BaseDialogFragment)f:null;
         if(df != null) {
            df.d();
         }
      } catch (IllegalStateException ignored) {
         ;
      }

   }

   public interface DialogResultListener {
      void onDialogResult(Class<?> dialogClass, int dialogId);
   }
}
