/*
 * Shows a dialog with a seek bar for picking a whole number up to a maximum and reports the pick
 * through a Listener. show() wraps the inflated layout in a cancelable AlertDialog, and init()
 * wires the bar, the Ok and Cancel buttons and the progress handler. On each change the handler
 * keeps the value at or above _min, prints it, and tints the three labels and the container from
 * three-entry palettes. ratio() picks the neighbouring palette entries for a position, and
 * blendColors() mixes their channels.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;

public class TimeSeekDialog extends PopupViewBase {
    
    

		/**
		 * May stay null; every call site checks before use.
		 */
		private Listener _listener;
		
		/**
		 * _min is enforced only by the progress handler; _max is both the bar's maximum and the
		 * scale for the palettes; _default is the starting progress.
		 */
		private int _min;
		private int _max;
		private int _default;
		
		public TimeSeekDialog(int min, int max, int def){
			_min = min;
			_max = max;
			_default = def;
		}
		
		public TimeSeekDialog setListener(Listener listener){
			_listener = listener;
			return this;
		}

		@Override
		protected void onDismiss() {
			if (_listener != null){
				_listener.onDismiss();
			}
		}

		@Override
		protected Dialog show(TaxiSoftApp app, Context context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper (context, R.style.AppTheme_Dialog), Ui.alertTheme());
			builder.setCancelable(true);
			builder.setView(init(app, context));
			builder.setOnCancelListener(getDefaultCancelListener());
			AlertDialog alert = builder.create();
			// A transparent window background leaves only the inflated layout visible.
			alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			return alert;
		}
		
        protected View init(final TaxiSoftApp app, final Context context) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View root = inflater.inflate(R.layout.time_seek_dialog, null);

            final SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekBar);
            final TextView textSeek = (TextView) root.findViewById(R.id.textView2);
            final TextView textMin = (TextView) root.findViewById(R.id.textView1);
            final TextView textMax = (TextView) root.findViewById(R.id.textView3);
            final View one = (View) root.findViewById(R.id.linearDialog);
            // The title bar is themed (SHEET bg + TEXT text).
            TextView titleBar = (TextView) root.findViewById(R.id.title);
            titleBar.setBackgroundColor(Ui.SHEET);
            titleBar.setTextColor(Ui.TEXT);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              	  // setProgress re-enters this handler with _min, which then updates text and
              	  // colors, so returning here avoids doing that twice.
              	  if (progress < _min) {
              		  seekBar.setProgress(_min);
              		  return;
              	  }
              	  textSeek.setText(String.valueOf(progress));
              	  //коллекция для хранения цветов фона
              	  ArrayList<Integer> colors = new ArrayList<Integer>();
              	  colors.add(0, Color.parseColor("#00cc00"));
              	  colors.add(1, Color.parseColor("#bebe00"));
              	  colors.add(2, Color.parseColor("#ff6400"));
              	  //коллекция для хранения цветов текста
              	  ArrayList<Integer> colors1 = new ArrayList<Integer>();
            	  colors1.add(0, Color.parseColor("#c8f4c8"));
            	  colors1.add(1, Color.parseColor("#f1f1c8"));
            	  colors1.add(2, Color.parseColor("#ffdec8"));
              	  // Recoloring happens only while progress is below 100; at 100 or more the views
              	  // keep their last colors.
              	  if (progress<100){
              	  changeViewColor(textMin,seekBar.getProgress(), _max, colors1,true);
              	  changeViewColor(textSeek,seekBar.getProgress(), _max, colors1,true);
              	  changeViewColor(textMax,seekBar.getProgress(), _max, colors1,true);
              	  changeViewColor(one,seekBar.getProgress(), _max, colors,false);
              	  }
                }

                public void onStartTrackingTouch(SeekBar arg0) {
                }
                public void onStopTrackingTouch(SeekBar arg0) {
                }
            }); 
            
            // The maximum is set first so the default is not clamped to the bar's earlier maximum;
            // because the listener is already attached, a default that differs from the current
            // progress runs the handler once.
            seekBar.setMax(_max); 
            seekBar.setProgress(_default);
            
            root.findViewById(R.id.Ok).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (_listener != null){
						_listener.onTimeSelected(seekBar.getProgress());
					}
					dismiss();
				}
            });

            root.findViewById(R.id.Cancel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
            });
            return root;
        }

        private void changeViewColor(View viewtype, int progress, int max, ArrayList<Integer> colors, boolean textBacground) {
    		// For text views this blend is mixed with the first palette entry, and for the
    		// container with the start entry of the current segment.
    		int color = ratio(max,progress,colors,true);
        	Log.d("LOG_TAG", "цвет=" + ratio(max,progress,colors,true));
        	
        	
        	int startColor;
        	int endColor;
        	// Float position minus integer segment count gives the fraction within a segment: with
        	// max 100 and three colors the width is 50, so progress 75 gives 1.5 - 1 = 0.5.
        	float ratio = progress;
        	if(textBacground==true) {
        		TextView textView = ((TextView) viewtype);
           		textView.setTextColor(blendColors(colors.get(0), color, ratio / (max /(colors.size()-1)) - 
                        progress /(max /(colors.size()-1))));	
        	}else{
	    		View view = viewtype;
	    		view.getBackground();
	    		startColor = ratio(max, progress, colors,false);
	    		endColor = color;
	    		view.setBackgroundColor(blendColors(startColor, endColor, ratio / (max /(colors.size()-1)) - 
	                    progress /(max /(colors.size()-1))));
        	}
        }
        
        /**
         * Per-channel linear mix: 0 yields color1 and 1 yields color2; channels are truncated and
         * alpha is not carried over.
         */
        private int blendColors(int color1, int color2, float ratio) {
        	final float inverseRatio = 1f - ratio;
        	final float r = (Color.red(color1) * inverseRatio) + (Color.red(color2) * ratio);
        	final float g = (Color.green(color1) * inverseRatio) + (Color.green(color2) * ratio);
        	final float b = (Color.blue(color1) * inverseRatio) + (Color.blue(color2) * ratio);
        	return Color.rgb((int) r, (int) g, (int) b);
        	}
        
        /**
         * With flagColor set, it splits 0..max into size-1 segments and blends the two entries
         * around progress. For example, max 100 and progress 75 give 1.5, so index 1 and fraction
         * 0.5 land midway between entries 1 and 2; at max the last entry blends with itself.
         * Without the flag, integer division returns the segment's start entry, so max must be at
         * least size-1.
         */
        private int ratio(int max, int progress,ArrayList<Integer> colors, boolean flagColor) {
        	if(flagColor==true){
        		float ratioColor = progress/((float) max/(colors.size()-1));
        		int indexColor = (int) ratioColor;
        		if (indexColor >=1) {
        			ratioColor = ratioColor-indexColor;
        		}
        		if(progress<max){
        			return blendColors(colors.get(indexColor), colors.get(indexColor+1),ratioColor);
        		}else{
        			return blendColors(colors.get(indexColor), colors.get(indexColor),ratioColor);
        		}
	        	   
        	}else{
        		return colors.get(progress/(max/(colors.size()-1)));
        	}
        }	 
        
        /**
         * onTimeSelected gets the progress when Ok is pressed; onDismiss is forwarded from the
         * dialog's dismiss hook.
         */
        public interface Listener {
	        void onTimeSelected(int time);
	        void onDismiss();
        }
    }
