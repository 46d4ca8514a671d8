/*
 * Builds a day, month and year selector from three NumberPickers inflated into this layout, and
 * returns the raw picker indices rather than calendar numbers. init must run first, because it
 * inflates the layout and assigns the picker fields that every other method uses. Changing the
 * month resizes the day picker from a per-month table and applies leap-year rules for February.
 * Changing the year collapses or restores the other pickers and repeats the February check. With
 * defaultfields, each picker gets a "-----" entry at index 0, which shifts every index by one.
 */
package com.torvira.soyvic.JRH_Tools;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.torvira.soyvic.R;

import java.lang.reflect.Field;
import java.util.GregorianCalendar;

public class Kerencalendar extends LinearLayout{

    private NumberPicker NPdias;
    private NumberPicker Npmes;
    private NumberPicker Npano;
    private int Minano,Mindia,Minmes;
    private int Maxano,Maxdia,Maxmes;

    private boolean anovisible,mesvisible,diavisible;


    public Kerencalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void HideAno() {
        anovisible=false;
        Npano.setVisibility(View.GONE);
    }

    /**
     * Returns the index, not the day: with defaultfields, index 5 shows "05"; without it, index 5
     * shows "06".
     */
    public int getDay() {
        return NPdias.getValue();
    }
    public int getMes() {
        return Npmes.getValue();
    }
    /**
     * Returns the index into the year labels: without defaultfields the year is 1900 plus the
     * index; with it, index 1 is 1900.
     */
    public int getano() {
        return Npano.getValue();
    }

    public void setcolor(int color){

        // The boolean results are ignored, so a picker whose paint can't be reached keeps its old
        // colour without notice.
        setNumberPickerTextColor(NPdias,color);
        setNumberPickerTextColor(Npmes,color);
        setNumberPickerTextColor(Npano,color);

    }
    /**
     * Returns true after recolouring at the first EditText child. It returns false if there is no
     * EditText child or if every attempt fails; failures are logged and the loop goes on to later
     * children.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color)
    {
        final int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = numberPicker.getChildAt(i);
            if(child instanceof EditText){
                try{
                    // The wheel paint is private, so it is reached through reflection
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText)child).setTextColor(color);
                    numberPicker.invalidate();
                    return true;
                }
                catch(NoSuchFieldException e){
                    Log.w("setNumberPickerTextColor", e);
                }
                catch(IllegalAccessException e){
                    Log.w("setNumberPickerTextColor", e);
                }
                catch(IllegalArgumentException e){
                    Log.w("setNumberPickerTextColor", e);
                }
            }
        }
        return false;
    }
    public void setMont(String strMonth)
    {
        // Integer.valueOf throws NumberFormatException on text that is not a whole number.
        int IgetMonth = Integer.valueOf(strMonth);
        // Switches the month range to 1 to 12, so the month listener's newVal minus the minimum
        // still gives a position from 0. Input "0" selects value 1.
        Npmes.setMaxValue(12);
        Npmes.setMinValue(1);
        Npmes.setValue(IgetMonth+1);

    }
    public void setDay(String strDay)
    {
        int IgetDay= Integer.valueOf(strDay);
        Log.e("valor dia","->"+IgetDay);

        // Switches the day range to 1 to 30 and selects the parsed value plus one, so "4" selects
        // 5.
        NPdias.setMaxValue(30);
        NPdias.setMinValue(1);
        NPdias.setValue(IgetDay+1);


    }
    public void init(boolean defaultfields,String Mes,String Dia) {
        int Ndiaspormes[];
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this makes the three pickers children of this layout, so the findViewById
        // calls below can reach them.
        inflater.inflate(R.layout.kerencalendar, this, true);




        NPdias = (NumberPicker) findViewById(R.id.KerencalendarDia);
        Npmes = (NumberPicker) findViewById(R.id.KerencalendarMes);
        Npano = (NumberPicker) findViewById(R.id.KerencalendarAno);

        anovisible=true;
        mesvisible=true;
        diavisible=true;


        if(defaultfields)
        {
            Npmes.setMinValue(0);
            Npmes.setMaxValue(12);
            Npmes.setValue(0);
            Npmes.setDisplayedValues(new String[]{"-----", "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto", "septiembre", "Octubre", "Noviembre", "Diciembre"});
        }
        else
        {
            Npmes.setMinValue(0);
            Npmes.setMaxValue(11);
            Npmes.setValue(0);
            Npmes.setDisplayedValues(new String[]{"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto", "septiembre", "Octubre", "Noviembre", "Diciembre"});
        }




        // Indexed by the month's position in the picker; each entry is the day picker's last index
        // for that month, which is the day itself with the placeholder and the day less one without
        // it. The leading 0 keeps the index aligned with the placeholder. February always allows 29.
        if(defaultfields) {
            Ndiaspormes = new int[] {0,31, 29, 31,30, 31, 30, 31, 31, 30, 31, 30, 31};
        }
        else
        {
        Ndiaspormes = new int[] { 30, 28, 30, 29, 30, 29, 30, 30, 29, 30, 29, 30 };
        }

        if(defaultfields) {
            // Only the labels are set on this branch; the range 0 to 31 is set later, when a year
            // is picked.
            NPdias.setDisplayedValues(new String[]{"-----", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"});
        }

        else
        {
            NPdias.setMinValue(0);
            NPdias.setMaxValue(30);
            NPdias.setValue(0);
            NPdias.setDisplayedValues(new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"});
        }

        int startYear =1900;
            // A count of year entries rather than a year: the array has 120 slots, matching
            // indices 0 to 119 of the year picker.
            int endYear = 120;
        String numbers[] = new String[endYear];
        if(defaultfields) {
            numbers[0]="-----";
        }



        // With the placeholder in slot 0, labels start at slot 1 with 1900, so the last label is
        // 1900 plus 118.
        for (int i = defaultfields ? 1 : 0; i < endYear; i++,startYear++)
            numbers[i] =  "" + startYear;



            Npano.setMaxValue(119);
            Npano.setMinValue(0);
            Npano.setValue(0);
            Npano.setDisplayedValues(numbers);







        // Captured by the listeners below, which is why it must be final.
        final int febrero = defaultfields ? 2 : 1;
        NPdias.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Clamps a day scrolled past the month's last index. Without defaultfields, month
                // position 3 reads 29 from the table, so day index 30 ("31") falls back to 29
                // ("30").
                int numdias= NPdias.getValue();
                int valmesnow= Npmes.getValue() - Npmes.getMinValue();
                int MaxDaysforMonth = Ndiaspormes[valmesnow];
                if (numdias > MaxDaysforMonth )
                {
                    NPdias.setValue(MaxDaysforMonth);
                    NPdias.setMaxValue(MaxDaysforMonth);
                }


            }

        });






        // Reads the table at the month's position, newVal less the picker's minimum (setMont makes
        // it 1). With defaultfields, newVal 5 (May) reads 31 and sets the day maximum to 31.
        Npmes.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker, int oldVal, int newVal) {
                int mes = newVal - picker.getMinValue();

                // The maximum is lowered before the value is read, and the comparison below then
                // pulls the day back onto the new maximum.
                NPdias.setMaxValue(Ndiaspormes[mes]);
                int numdias= NPdias.getValue();


                int MaxDaysforMonth = Ndiaspormes[mes];
                if (numdias > MaxDaysforMonth)
                {
                    NPdias.setValue(MaxDaysforMonth);
                    NPdias.setMaxValue(MaxDaysforMonth);

                }


                // Runs only while the year picker is shown and holds a year, because it parses the
                // selected year label.
                if(mes==febrero && anovisible && !numbers[Npano.getValue()].equals("-----"))
                {

                    GregorianCalendar gc = new GregorianCalendar();

                    // Parses the selected label; the table's February entry already holds the
                    // leap-year length, so a leap year keeps it as the maximum.
                    if (gc.isLeapYear(Integer.parseInt(numbers[Npano.getValue()])))
                    { NPdias.setMaxValue(Ndiaspormes[mes]);

                    }
                    else
                    {
                        // One less than the table entry: without defaultfields, 27 shows "28";
                        // with it, 28 shows "28".
                        NPdias.setMaxValue(Ndiaspormes[mes]-1);

                    }
                }


            }


        });




// With defaultfields, year index 0 (the placeholder) collapses month and day to the range 0 to 0,
// leaving only index 0. Picking a year widens any collapsed picker back to 0 to 12 and 0 to 31.
Npano.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

        if(defaultfields && newVal==0)
        {

            Npmes.setValue(0);
            Npmes.setMaxValue(0);

            NPdias.setValue(0);
            NPdias.setMaxValue(0);




        }
        else
        {
            // A maximum of 0 means the placeholder collapse above ran earlier; the bounds 12 and
            // 31 match the placeholder label arrays.
            if(Npmes.getMaxValue()==0) {

                Npmes.setValue(0);
                Npmes.setMaxValue(12);
            }
            if(NPdias.getMaxValue()==0) {

                NPdias.setValue(0);
                NPdias.setMaxValue(31);
            }

        }


        // February is month index 2 with the placeholder and 1 without it. The year label 2000 gives
        // 29 days; 1900 gives 28 under Gregorian rules.
        if(Npmes.getValue() - Npmes.getMinValue()==febrero)
        {
            GregorianCalendar gc = new GregorianCalendar();

            // newVal is never the placeholder here, because year index 0 resets the month to 0 above.
            if (gc.isLeapYear(Integer.parseInt(numbers[newVal])))
            { NPdias.setMaxValue(Ndiaspormes[febrero]);

            }
            else
            {
                NPdias.setMaxValue(Ndiaspormes[febrero]-1);

            }
        }
    }
});




        }


}
