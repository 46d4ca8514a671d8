/*
 * Backs a ListView whose rows are JSON objects, each drawn with one of several layouts chosen by
 * an integer row type, and tracks which rows are marked selected. Four parallel lists hold each
 * row's data, gallery array, a counter and its type, and every add, insert, remove and clear
 * method changes all four at the same index, so index i means the same row in each. getView
 * inflates a layout per type on first use, caches its child views in a ViewHolder, then fills them
 * from the row's JSON through one shared JsonGETER. Votador, VotadorMultiple, Num_labels and
 * retJson read and write a seleccionado flag of "0" or "1" stored inside the row objects
 * themselves.
 */
package com.torvira.soyvic.controladores;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvira.soyvic.Framework.CircleTransform;
import com.torvira.soyvic.Framework.Constants;
import com.torvira.soyvic.Framework.JaelImagenViewFull;
import com.torvira.soyvic.Framework.Logan;
import com.torvira.soyvic.Framework.RunnerActivitie;
import com.torvira.soyvic.JRH_Tools.Cronos;
import com.torvira.soyvic.JRH_Tools.JsonGETER;
import com.torvira.soyvic.R;
import com.torvira.soyvic.soyvic;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperControlador  extends BaseAdapter  implements   ViewPager.OnPageChangeListener {

    /**
     * Caches the child views found for one row so a recycled row skips findViewById; each row type
     * fills only the fields its layout has and leaves the rest null.
     */
    public static class ViewHolder {
        public TextView TV_ItemText,TV_ItemTextextra,TV_ItemTextextra2, TV_ItemTextextrafecha,TV_ItemTextextra3;
        public LinearLayout LL_cont;
        public ImageView IV_foto, IV_ima1, IV_ima2;
        public JaelImagenViewFull IVimagen100;
        public RelativeLayout RL_linear1, RL_linear2;
        public ViewPager viewPager;
        public WebView wb;
    }

    /**
     * Row payloads by position; rows added by the three gallery methods store null here and keep
     * their array in galeryy instead.
     */
    public ArrayList<JSONObject> mData = new ArrayList<>();
    /**
     * Per-row JSONArray for gallery rows, null for rows added with add_element or
     * add_element_atposition.
     */
    private ArrayList<JSONArray> galeryy = new ArrayList<>();
    /**
     * Per-row integer that every add method starts at 0.
     */
    private ArrayList<Integer> galeryyInit = new ArrayList<>();
    /**
     * Row type per position, returned by getItemViewType; add_element takes it from the caller,
     * while the gallery methods fix it at 1, 2 and 3.
     */
    private ArrayList<Integer> sectionHeader = new ArrayList<>();
    private Context contexto,micontexto;
    private  Activity actividadUno;
    private Cronos cronos;
    Typeface face;
    private Animation animate;
    private JsonGETER JGETTER;
    /**
     * Id that type 7 rows compare with their own id field to decide whether to show the tick; a
     * change shows only when those rows are bound again in getView.
     */
    public String selecionado="0";
    private Logan Logg;
    private RunnerActivitie RA;


    private LayoutInflater mInflater;
    private soyvic soyvicr;

    /**
     * Both context fields end up holding the same Context, and the activity's Application is cast
     * to soyvic, whose color strings getView reads, so that cast throws unless the application is
     * a soyvic instance.
     */
    public SuperControlador(Context contexto, Activity actividaduno) {
        micontexto = contexto;
        actividadUno = actividaduno;
        mInflater = (LayoutInflater) micontexto
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contexto = contexto;
        cronos = new Cronos(this.contexto);

        JGETTER = new JsonGETER();
        RA = new RunnerActivitie(actividadUno);
        soyvicr = (soyvic) actividadUno.getApplication();
    }

    /**
     * Appends one JSON row of the given type to all four lists and asks the list to redraw.
     */
    public void add_element(JSONObject item, int id) {
        mData.add(item);
        galeryy.add(null);
        galeryyInit.add(0);
        sectionHeader.add(id);
        notifyDataSetChanged();
    }

    /**
     * Inserts at posision in all four lists, shifting later rows down by one; posision must lie
     * from 0 to getCount(), or ArrayList throws IndexOutOfBoundsException. Example: with 3 rows,
     * posision 0 puts the new row first and the old row 0 moves to index 1.
     */
    public void add_element_atposition(JSONObject item, int id, int posision) {
        mData.add(posision,item);
        galeryy.add(posision,null);
        galeryyInit.add(posision,0);
        sectionHeader.add(posision,id);
        notifyDataSetChanged();
    }


    /**
     * Adds a gallery row of type 1; mData gets null so the four lists stay the same length.
     */
    public void add_gallery( JSONArray array) {
        mData.add(null);
        galeryy.add(array);
        galeryyInit.add(0);
        sectionHeader.add(1);
        notifyDataSetChanged();
    }

    /**
     * Same as add_gallery with type 2; the order of the appends does not matter because each list
     * gains exactly one element.
     */
    public void add_indice_gallery( JSONArray array) {
        mData.add(null);
        galeryyInit.add(0);
        galeryy.add(array);

        sectionHeader.add(2);
        notifyDataSetChanged();
    }

    /**
     * Same as add_gallery with type 3.
     */
    public void add_mini_gallery(JSONArray array) {
        mData.add(null);
        galeryyInit.add(0);
        galeryy.add(array);
        sectionHeader.add(3);
        notifyDataSetChanged();
    }

    /**
     * Empties all four lists together so none keeps entries for rows the others no longer have.
     */
    public void KILL() {
        mData.clear();
        galeryy.clear();
        galeryyInit.clear();
        sectionHeader.clear();
        notifyDataSetChanged();
    }
    /**
     * Loads the image at url into IV_item cropped by CircleTransform, showing the nohay drawable
     * until it arrives.
     */
    public void runPicaso(String url , ImageView IV_item) {
        Picasso.with(contexto)
                .load(url)
                .transform(new CircleTransform())
                .placeholder(R.drawable.nohay)
                .into(IV_item);
    }
    /**
     * Same load as runPicaso without the circular crop, using the nohayc placeholder.
     */
    public void runPicasoNormal(String url , ImageView IV_item) {
        Picasso.with(contexto)
                .load(url)
                .placeholder(R.drawable.nohayc)
                .into(IV_item);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever rows are inserted or removed.
        return position;
    }
    /**
     * ListView requires every value from getItemViewType to lie from 0 to this count minus one, so
     * row types passed to add_element must stay below 42.
     */
    @Override
    public int getViewTypeCount() {
        // total number of section-header "views"
        return 42;
    }
    /**
     * The type decides both which layout getView inflates and which recycled views ListView hands
     * back, so a convertView always comes from a row of the same type.
     */
    @Override
    public int getItemViewType(int position) {
        return sectionHeader.get(position);
    }


    /**
     * Works in two passes: with no recycled view it inflates the layout for the row type and
     * stores a new ViewHolder as its tag, then on every call it binds the row's JSON fields into
     * the holder's views. Types without a case, such as the gallery types 1 and 2, get a plain
     * empty View and bind nothing.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        int rowType = getItemViewType(position);

        if (convertView == null) {
            holder = new ViewHolder();
            switch (rowType) {
                case 3:
                    convertView = mInflater.inflate(R.layout.row_rastro, null);
                    holder.TV_ItemText = (TextView) convertView.findViewById(R.id.tv_fecha);
                    holder.TV_ItemTextextra = (TextView) convertView.findViewById(R.id.tv_ticket);
                    holder.TV_ItemTextextra2=(TextView) convertView.findViewById(R.id.tv_tr);
                    holder.TV_ItemTextextra3=(TextView) convertView.findViewById(R.id.tv_sucursal);
                    break;
                case 4:
                    convertView = mInflater.inflate(R.layout.row_vermas, null);
                    holder.TV_ItemText = (TextView) convertView.findViewById(R.id.TV_texto);
                    holder.TV_ItemTextextra = (TextView) convertView.findViewById(R.id.TV_textoboton);
                    break;
                case 5:
                    convertView = mInflater.inflate(R.layout.row_boton, null);
                    holder.TV_ItemText = (TextView) convertView.findViewById(R.id.TV_texto);
                    holder.LL_cont = (LinearLayout) convertView.findViewById(R.id.LL_boton);
                    break;
                case 6:
                    convertView = mInflater.inflate(R.layout.row_item_seleccion, null);
                    holder.TV_ItemText = (TextView) convertView.findViewById(R.id.TV_titulo);
                    holder.IV_ima1 = (ImageView) convertView.findViewById(R.id.IV_icono);
                    break;
                case 7:
                    convertView = mInflater.inflate(R.layout.row_item_seleccion, null);
                    holder.TV_ItemText = (TextView) convertView.findViewById(R.id.TV_titulo);
                    holder.IV_ima1 = (ImageView) convertView.findViewById(R.id.IV_icono);
                    break;
                case 8:
                    convertView = mInflater.inflate(R.layout.juego, null);
                    holder.IV_ima1 = (ImageView) convertView.findViewById(R.id.iv_elemento);
                    break;
                case 9:
                    convertView = mInflater.inflate(R.layout.encuestas, null);
                    holder.TV_ItemText = (TextView) convertView.findViewById(R.id.tv_nombre);
                    holder.TV_ItemTextextra = (TextView) convertView.findViewById(R.id.tv_dinero);
                    holder.TV_ItemTextextra2=(TextView) convertView.findViewById(R.id.tv_cliente);
                    holder.TV_ItemTextextrafecha=(TextView) convertView.findViewById(R.id.tv_datos);
                    holder.TV_ItemTextextra3=(TextView) convertView.findViewById(R.id.tv_calificacion);
                    break;
                case 10:
                    convertView = mInflater.inflate(R.layout.respuestas, null);
                    holder.TV_ItemText = (TextView) convertView.findViewById(R.id.TV_titulo);
                    holder.TV_ItemTextextra = (TextView) convertView.findViewById(R.id.TV_respuesta);
                    holder.TV_ItemTextextra2=(TextView)convertView.findViewById(R.id.tv_calificaciones);
                    break;
                case 11:
                    convertView = mInflater.inflate(R.layout.row_textopeque, null);
                    holder.TV_ItemText = (TextView) convertView.findViewById(R.id.tv_texto);
                    break;
                case 12:
                    convertView = mInflater.inflate(R.layout.row_texto, null);
                    holder.TV_ItemText = (TextView) convertView.findViewById(R.id.tv_texto);
                    break;
                default:
                    //cuando viene 0 o mal el tipo de vista
                    convertView = new View(micontexto);
                    break;
            }
            // The tag is set for the empty default view too, so recycling it later yields a
            // ViewHolder rather than null.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each case points the shared JGETTER at this row's JSON before reading fields, because
        // the same instance serves every row.
        switch (rowType) {
            case 3:
                JGETTER.setJson(mData.get(position));
                holder.TV_ItemText.setText(JGETTER.GETTER("fecha"));
                holder.TV_ItemTextextra.setText(JGETTER.GETTER("ticket"));
                holder.TV_ItemTextextra2.setText(JGETTER.GETTER("rt"));
                holder.TV_ItemTextextra3.setText(JGETTER.GETTER("sucursal"));
                break;
            case 4:
                JGETTER.setJson(mData.get(position));
                holder.TV_ItemText.setText(JGETTER.GETTER("titulo"));
                holder.TV_ItemTextextra.setText(JGETTER.GETTER("botonVerMas"));
                break;
            case 5:
                JGETTER.setJson(mData.get(position));
                holder.TV_ItemText.setText(JGETTER.GETTER("texto"));
                try{
                    // A missing or unparsable color string makes Color.parseColor throw; the catch
                    // leaves whatever background the view had, which for a recycled row can be
                    // another row's color.
                    holder.LL_cont.setBackgroundColor(Color.parseColor(JGETTER.GETTER("color")));}
                catch(Exception e){

                }
                break;
            case 6:
                JGETTER.setJson(mData.get(position));
                holder.TV_ItemText.setText(JGETTER.GETTER("textoopc"));
                // Text and tint colors come from the soyvic application object, so one setting
                // colors all rows of this type.
                holder.TV_ItemText.setTextColor(Color.parseColor(soyvicr.color_texto));
                holder.IV_ima1.setColorFilter(Color.parseColor(soyvicr.color2barrasest), PorterDuff.Mode.MULTIPLY);
                // The tick follows the row's own seleccionado flag, the value Votador and
                // VotadorMultiple set.
                if(JGETTER.GETTER("seleccionado").equals("1")){
                    holder.IV_ima1.setImageResource(R.drawable.ic_paloma1);
                }else{
                    holder.IV_ima1.setImageResource(R.drawable.ic_sino0_1x);
                }
                break;

            case 7:
                JGETTER.setJson(mData.get(position));
                holder.TV_ItemText.setText(JGETTER.GETTER("nombre"));
                holder.TV_ItemText.setTextColor(Color.parseColor(soyvicr.color_texto));
                // Unlike type 6, the tick here depends on the adapter's selecionado field, so
                // every row whose id equals it shows the tick.
                if(JGETTER.GETTER("id").equals(selecionado)){
                    holder.IV_ima1.setImageResource(R.drawable.ic_paloma1);
                }else{
                    holder.IV_ima1.setImageResource(R.drawable.ic_sino0_1x);
                }
                holder.IV_ima1.setColorFilter(Color.parseColor(soyvicr.color2barrasest), PorterDuff.Mode.MULTIPLY);
                break;

            case 8:
                JGETTER.setJson(mData.get(position));
                // The file name in archivofoto is appended to a fixed base address; the same full
                // address is logged and then loaded.
                Log.e("imagen slot", "https://www.imagenes.example/recursos/" + JGETTER.GETTER("archivofoto"));
                Picasso.with(contexto)
                        .load("https://www.imagenes.example/recursos/" + JGETTER.GETTER("archivofoto"))
                        .into(holder.IV_ima1);
                break;

            case 9:
                JGETTER.setJson(mData.get(position));
                holder.TV_ItemText.setText(JGETTER.GETTER("empleado"));
                holder.TV_ItemTextextra.setText(JGETTER.GETTER("ticket"));
                holder.TV_ItemTextextra2.setText(JGETTER.GETTER("nombrecliente"));
                holder.TV_ItemTextextrafecha.setText(JGETTER.GETTER("fecha"));
                holder.TV_ItemTextextra3.setText(JGETTER.GETTER("calificacion"));
                // An unparseable colorcalificacion is ignored, as in type 10.
                try{
                holder.TV_ItemTextextra3.setTextColor(Color.parseColor(JGETTER.GETTER("colorcalificacion")));
                }catch(Exception e){

                }
                break;
            case 10:
                JGETTER.setJson(mData.get(position));
                holder.TV_ItemText.setText(JGETTER.GETTER("pregunta"));
                holder.TV_ItemTextextra.setText(JGETTER.GETTER("valor"));
                // When valor is empty the sinrespuesta text replaces it, so the setText just above
                // is overwritten in both branches.
                if(JGETTER.GETTER("valor").equals("")){
                    holder.TV_ItemTextextra.setText(JGETTER.GETTER("sinrespuesta"));
                }else{
                    holder.TV_ItemTextextra.setText(JGETTER.GETTER("valor"));
                }
                try{
                // The text and the color share one try, so if the color fails to parse the calpres
                // text is already set but the background stays as it was.
                holder.TV_ItemTextextra2.setText(JGETTER.GETTER("calpres"));
                holder.TV_ItemTextextra2.setBackgroundColor(Color.parseColor(JGETTER.GETTER("colorcalificacion")));
                }catch(Exception e){

                }
                break;
            case 11:
                JGETTER.setJson(mData.get(position));
                holder.TV_ItemText.setText(JGETTER.GETTER("texto"));
                break;
            case 12:
                JGETTER.setJson(mData.get(position));
                holder.TV_ItemText.setText(JGETTER.GETTER("texto"));
                break;
            default:
                //cuando viene 0 o mal el tipo de vista
                break;
        }
        return convertView;
    }
    /**
     * Single-choice selection: sets seleccionado to "0" on every other row and "1" on item, which
     * is stored at position. Example: with rows 0 to 2 and position 1, rows 0 and 2 end with "0"
     * and row 1 with "1". A null gallery entry throws inside the try and is skipped.
     */
    public void Votador(JSONObject item,int position){
        JsonGETER JGETTER=new JsonGETER();
        JGETTER.setJson(item);

        for(int i=0;i<=getCount()-1;i++){
            if(i!=position){
                JSONObject itemd;
                try {
                    itemd = mData.get(i);
                    itemd.put("seleccionado","0");
                    mData.set(i, itemd);
                }catch(Exception e){

                }

            }
        }
            try {
                item.put("seleccionado","1");
                mData.set(position, item);
            }catch(Exception e){

            }
        notifyDataSetChanged();
    }
    /**
     * Counts rows whose seleccionado is "1"; a row lacking the key makes getString throw and is
     * not counted, and neither is a null gallery row.
     */
    public int Num_labels(){
        int numselecionados=0;

        for(int i=0;i<=getCount()-1;i++){
            JSONObject itemd;
            try {
                itemd=mData.get(i);
                if(itemd.getString("seleccionado").equals("1")){
                    numselecionados++;
                }
            }catch(Exception e){

            }

        }
        return numselecionados;
    }
    /**
     * Returns the idreal of every selected row joined by commas; each id is prepended, so the
     * result is in reverse row order with a trailing comma. Example: selected rows with idreal 4
     * then 9 give "9,4,", and no selection gives an empty string.
     */
    public String retJson(){
        String verjson="";

        JSONArray arreglo=new JSONArray();
        for(int i=0;i<=getCount()-1;i++){
            JSONObject itemd;
            try {
                itemd=mData.get(i);
                if(itemd.getString("seleccionado").equals("1")){
                    arreglo.put(itemd);
                    verjson=itemd.getString("idreal")+","+verjson;
                }
            }catch(Exception e){

            }

        }
        return verjson;
    }
    /**
     * Multi-choice toggle: flips item's seleccionado between "1" and "0" without touching other
     * rows. If the key is absent, getString throws before any put, so the row keeps its state and
     * only the redraw happens.
     */
    public void VotadorMultiple(JSONObject item,int position){
        JsonGETER JGETTER=new JsonGETER();
        JGETTER.setJson(item);
        try {
            if(item.getString("seleccionado").equals("1")){
                item.put("seleccionado","0");
            }else{
                item.put("seleccionado","1");
            }
            mData.set(position, item);
        }catch(Exception e){

        }
        notifyDataSetChanged();
    }

    /**
     * Starts an ACTION_SEND activity whose plain-text body is Constants.API_URL followed by extra.
     */
    private void SUPERSHARED(String extra){
        Intent sendIntent = new Intent();
        // Android requires this flag when an activity is started from a Context that is not an
        // Activity.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, Constants.API_URL+extra);

        sendIntent.setType("text/plain");
        contexto.startActivity(sendIntent);
    }

    /**
     * The page-change callbacks are empty, so registering this adapter as a pager listener has no
     * effect.
     */
    @Override
    public void onPageSelected(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }
    /**
     * Removes one row from all four lists at the same index; position must be below getCount().
     */
    public void KILL_POSITION(int position){
        mData.remove(position);
        // position is an int, so the remove(int) overload deletes by index here rather than
        // searching these Integer lists for an equal value.
        galeryy.remove(position);
        galeryyInit.remove(position);
        sectionHeader.remove(position);
        notifyDataSetChanged();
    }
}
