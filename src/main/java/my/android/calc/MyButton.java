/*
 * Draws a calculator key's main label centred, plus an optional smaller secondary label near the
 * top. Both are sized from the button's smaller dimension and the shared textSizeBase. The labels
 * and the vertical offset come from the attached ButtonSpec, and the static fields set the
 * appearance of every button at once.
 */
package my.android.calc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import calc.app.CalcContext;
import util.ExpressionHistory;
import app.keypad.ButtonSpec;

public class MyButton extends Button {

	/**
	 * Shared by all buttons; the static block sets grey secondary text, labels shown, and a base
	 * of 0.
	 */
	public static int		secondaryColor;
	public static boolean showSecondaryLabel;
	public static boolean hideSecondaryLabels;
	public static int textSizeBase;

	public ButtonSpec buttonModel;
	
	public MyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	static{
		secondaryColor = Color.rgb(0x66, 0x66, 0x66);
		showSecondaryLabel = true;
		hideSecondaryLabels = false;
		textSizeBase = 0;
	}
	
	@Override
	final protected void onDraw(Canvas canvas) {
		// Buttons without a ButtonSpec skip all custom drawing. Button's own onDraw is never
		// invoked here, so only the labels drawn below appear as text.
		if(this.buttonModel!=null){

			// Nothing is drawn until CalcContext.activity exists, because label offsets are read
			// from its resources.
			if(CalcContext.activity==null)
				return;
			int h = getHeight(), w = getWidth();
			int minSize = Math.min(w, h);			// minimal size 
			float textSize = minSize;
			String mainLabel = this.buttonModel.getName();
			final Paint paint = getPaint();
			paint.setTextAlign(Paint.Align.CENTER);
			
			ColorStateList colors = getTextColors();
			paint.setColor(colors.getDefaultColor());
			
			int length = mainLabel.length();
			// Three-char labels starting with a capital count as four, which drops them into the
			// smallest size tier.
			if(length==3 && Character.isUpperCase(mainLabel.charAt(0))){	// поправка на длину текста для трехбуквенных 
				length += 1;
			}

			// установка размера шрифта основной надписи
			textSize = ExpressionHistory.percentOf(minSize, length==1?70f:(length<=3? 50 : 37));
			// The tier percentage passed with the smaller side is 70 for one char, 50 for up to
			// three and 37 beyond. The result is then passed through percentOf with textSizeBase
			// and truncated to a whole number.
			textSize = (int)ExpressionHistory.percentOf(MyButton.textSizeBase, textSize);
			
			// коррекция размера шрифта
			if(mainLabel.length()>0){
				if(MyButton.showSecondaryLabel){
					int percent = 0;
					// Only when secondary labels show: single digits, capitals and the square-root
					// sign shrink by 20 percent, brackets by 35, and MR, M+, % and / by 10. The *
					// label grows by 10 instead.
					if(mainLabel.length()==1 && (Character.isDigit(mainLabel.charAt(0)) || Character.isUpperCase(mainLabel.charAt(0)) || mainLabel.charAt(0)=='\u221A' )){
						percent=20;
					}
					else if("*".equals(mainLabel)){
						textSize += ExpressionHistory.percentOf(10, textSize);
					}
					else if("(".equals(mainLabel) || ")".equals(mainLabel)){
						percent=35;
					}
					else if ("MR".equals(mainLabel) || "M+".equals(mainLabel) || "%".equals(mainLabel) || "/".equals(mainLabel) ) {
						percent=10;
					}
					if(percent!=0){
						textSize -= ExpressionHistory.percentOf(percent, textSize);
					}
				}
				if(Character.isUpperCase(mainLabel.charAt(0)) || mainLabel.charAt(0)=='(' || mainLabel.charAt(0)==')'  || mainLabel.charAt(0)=='/'){
	            	// коррекция для заглавных букв и скобок - принудительное уменьшение размера
	            	textSize-=1;
	            }
				if(mainLabel.charAt(0)=='/'){	// коррекция для слэша
                	textSize-=5;
                	
                }
				if(mainLabel.charAt(0)=='%'){	// коррекция для %
                	textSize-=6;
                }
				if(mainLabel.contains("\u21C4")){	// коррекция для стрелок 
                	textSize-=6;
                }
			}
            
			// основная надпись
			paint.setTextSize(textSize);
			// Ascent is negative and descent positive, so subtracting their half-sum from half the
			// height centres the glyphs vertically, with a 2-pixel nudge down.
			Float hParams = (paint.getFontMetrics().ascent + paint.getFontMetrics().descent)/2;
			float y = h/2 - hParams + 2f;
			
			// смещение для надписи в визуальных элементах
			int dy = 0;
			ButtonSpec model = this.buttonModel;
			// A non-empty third entry in the label's string array gives an extra offset, passed to
			// percentOf with the text size. The multiply label adds 10 when symbols are not drawn
			// as text.
			if (model.nameRes != 0) {
				String threeValues[] = CalcContext.activity.getResources().getStringArray(model.nameRes);
				if (threeValues.length >= 3 && threeValues[2].length() > 0)
					dy = Integer.parseInt(threeValues[2]);
				// некоторая коррекция для символов из Symbols
				if (!ButtonSpec.symbolsAsText && model.nameRes == R.array.feat_mul) {
					dy += 10;
				}
			}
			y += ExpressionHistory.percentOf(dy, textSize);
			
			canvas.drawText(mainLabel, w/2, y, paint);

			// The secondary label is drawn when secondary labels are enabled and either labels are
			// not hidden or the button is disabled.
			if(MyButton.showSecondaryLabel && (!MyButton.hideSecondaryLabels || !this.buttonModel.enabled)){
				// дополнительная надпись
				String label = this.buttonModel.getLabel();
				if(label!=null){
					paint.setColor(MyButton.secondaryColor);
					paint.setStyle(Paint.Style.FILL);
					paint.setAntiAlias(true);
					
					textSize = Math.round(ExpressionHistory.percentOf(minSize, 21f));
					if(label.length()==1){
						textSize+=1;
					}
					textSize = (int)ExpressionHistory.percentOf(MyButton.textSizeBase, textSize);
					if ("\u2261".equals(label)) {
						textSize = (int)(ExpressionHistory.percentOf(30, textSize) + textSize);
					}
					paint.setTextSize(textSize);
					paint.setTextAlign(Paint.Align.CENTER);

					// The baseline sits one text height below the top padding. Sizes of 10 or less
					// gain a pixel first, which moves the text down as well.
					y = getPaddingTop();
					if (textSize <= 10) {
						textSize++;
					}
					canvas.drawText(label, w/2, y+textSize, paint);
				}	
			}
		}
	}
}
