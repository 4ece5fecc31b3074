/*
 * Callback interface that receives the session's cancel and confirm outcomes, with the raw PIN
 * bytes on confirm.
 */
package welroren.secsignerext;

public abstract interface SecSignerListener
{
  public abstract void onCancel();
  
  public abstract void onConfirm(byte[] pin, byte[] newPin, byte[] puk);
}
