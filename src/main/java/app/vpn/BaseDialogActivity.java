package app.vpn;

import android.content.DialogInterface;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Dialog base that reports each dismiss, cancel or close to one DialogResultListener with its
 * class and dialogId.
 */
public abstract class BaseDialogActivity extends DialogFragment {
   public int dialogId = 0;

   /**
    * Goes straight to the parent dismiss, skipping the listener call the override adds.
    */
   public final void dismissSafely() {
      super.dismiss();
   }

   @Override
   public void dismiss() {
      super.dismiss();
      this.notifyListener();
   }

   @Override
   public void dismissAllowingStateLoss() {
      super.dismissAllowingStateLoss();
      this.notifyListener();
   }

   @Override
   public void onCancel(DialogInterface dialog) {
      super.onCancel(dialog);
      this.notifyListener();
   }

   private void notifyListener() {
      // The target fragment is tried first, then the parent fragment if that is null. The activity
      // is consulted only when that result is not a listener, so at most one listener is notified.
      Object resultReceiver = this.getTargetFragment();
      if(resultReceiver == null) {
         resultReceiver = this.getParentFragment();
      }

      if(resultReceiver instanceof BaseDialogActivity.DialogResultListener) {
         ((BaseDialogActivity.DialogResultListener)resultReceiver).onDialogResult(this.getClass(), this.dialogId);
         return;
      }

      Object activity = this.getActivity();
      if(activity instanceof BaseDialogActivity.DialogResultListener) {
         ((BaseDialogActivity.DialogResultListener)activity).onDialogResult(this.getClass(), this.dialogId);
      }

   }

   /**
    * Returns true only when a new dialog is shown under tag. When before is true, a fragment
    * already under tag is dismissed first. A fragment found there blocks the show unless it is
    * not added or its dialog exists and is not showing.
    */
   public final boolean showFragment(FragmentActivity activity, String tag, boolean before) {
      if(activity == null) {
         return false;
      } else {
         try {
            Object f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            DialogFragment df = f instanceof DialogFragment?(DialogFragment)f:null;
            if(df != null && before) {
               df.dismiss();
            }

            if(!(df != null && df.isAdded() && (df.getDialog() == null || df.getDialog().isShowing()))) {
               show(activity.getSupportFragmentManager(), tag);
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
   public static void dismissFragment(FragmentActivity activity, String tag) {
      try {
         Object f = activity.getSupportFragmentManager().findFragmentByTag(tag);
         DialogFragment df = f instanceof DialogFragment?(DialogFragment)f:null;
         if(df != null) {
            df.dismiss();
         }
      } catch (IllegalStateException ignored) {
         ;
      }

   }

   public interface DialogResultListener {
      void onDialogResult(Class<?> dialogClass, int dialogId);
   }
}
