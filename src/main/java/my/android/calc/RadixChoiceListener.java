/*
 * Applies a choice from a radix picker dialog, either to the input radix or to the result radix.
 */
package my.android.calc;

import android.content.DialogInterface;

final class RadixChoiceListener implements DialogInterface.OnClickListener
{
	public final int mode;
	
	public RadixChoiceListener(final int mode)
	{
		this.mode = mode;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int id)
	{
		switch (this.mode)
		{
			// The item id is shifted by one because the input list leaves out AUTO at index 0.
			case ( 0 ): RadixController.setRadix(id + 1, true);
						dialog.dismiss();		
						break;
			// The id is used unchanged, so item 0 picks AUTO.
			default: RadixController.setResultRadix(id, true);
			         dialog.cancel();      
		}
	}
}
