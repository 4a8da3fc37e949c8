/*
 * Shows a popup list of entries supplied by the launching intent and returns the chosen entry as
 * the activity result. controlloPar turns the intent's parallel arrays .img, .desc and .lock, plus
 * the title, size and row-height extras, into PopMenu objects. addmenulist then binds them to the
 * list through MenuAdapter. Tapping an entry whose lock is 0 returns its position, image,
 * description and the caller's .selItem. Locked entries ignore taps, and back returns RESULT_OK
 * with no data.
 */
package delta.it.jcometapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PopMenuActivity extends AppCompatActivity {
	/**
	 * Parallel arrays from the intent: entry i is built from index i of each, so lock and desc
	 * must be at least as long as img.
	 */
	int[] lock;
	int[] img;
	String[] desc;
	Context mContext=this;

    String[] menu_headerlist = {
            "img",
            "desc"
    };

    int[] menu_headerid = { R.id.popmenu_img,
            R.id.popmenu_desc
    };

	ArrayList<PopMenu> menuList = new ArrayList<>();

    /**
     * Row height in pixels applied to every row; the default is 60 when the .hline extra is
     * absent.
     */
    int hline = 0;

    /**
     * Each bitmap is recycled in onDestroy when it is non-null.
     */
    Bitmap sfondoapp = null;
    Bitmap sfondobtn = null;
    Bitmap sfondopop = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_menu);

        // Must run before addmenulist, because it fills the menuList that the adapter wraps.
        controlloPar();

        ListView listview = findViewById(R.id.listview_popmenu);

        addmenulist();


        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                PopMenu p = menuList.get(position); 
                // A non-zero lock ignores the tap and keeps the menu open.
                if(p.getLock()!=0) return;
                
				Intent returnIntent = new Intent();

				returnIntent.putExtra(".lanciatoDa","PopMenuActivity");
                
                // .id is the list position, which equals the index in the arrays the caller passed
                // in.
                returnIntent.putExtra(".id",position);
				returnIntent.putExtra(".img",p.getImg());
                returnIntent.putExtra(".desc",p.getDesc());
                
                // The caller's .selItem is passed back unchanged, or -1 when the caller did not
                // set it.
                returnIntent.putExtra(".selItem",getIntent().getIntExtra(".selItem", -1));
                
                Log.i("Menu Position", "Pos: " + position);
                Log.i("Menu Img", "Img: " + p.getImg());
                Log.i("Menu Desc", "Desc: " + p.getDesc());

                setResult(RESULT_OK,returnIntent);
                finish();
            }

        });

        

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.sfondoapp != null) {
            this.sfondoapp.recycle();
        }

        if (this.sfondobtn != null) {
            this.sfondobtn.recycle();
        }

        if (this.sfondopop != null) {
            this.sfondopop.recycle();
        }
    }

	@Override
	public void onBackPressed() {

		// Back reports RESULT_OK but with no data intent, so the caller gets no .id.
		setResult(RESULT_OK);
        finish();
	}

	public void addmenulist()
    {

    	ListView listview = this.findViewById(R.id.listview_popmenu);
        	
		listview.setAdapter(new MenuAdapter(menuList));
		listview.setFocusableInTouchMode(true);
		listview.requestFocusFromTouch();	
		listview.setSelectionFromTop(-1, listview.getHeight()/2);
        listview.clearFocus();
    }



	public void controlloPar()
	 {
	  Intent mainintent = getIntent();
	  
	  // The .lock, .img, .desc and .dim extras must be present, since the loop and the size step
	  // below read them without null checks.
	  this.lock = mainintent.getIntArrayExtra(".lock");
	  this.img = mainintent.getIntArrayExtra(".img");
	  this.desc = mainintent.getStringArrayExtra(".desc");
	  
	  // .dim holds the width at index 0 and the height at index 1, in pixels, and is applied as
	  // FrameLayout params to the popup root.
	  int[] dim = mainintent.getIntArrayExtra(".dim");
	  int htit = mainintent.getIntExtra(".htit", 60);
	  String tit = mainintent.getStringExtra(".tit");
      this.hline = mainintent.getIntExtra(".hline", 60);
	  
      // Defaults to true, so a touch outside the popup closes it; that path sets no result, so the
      // caller sees RESULT_CANCELED.
      boolean setFinishOnTouchOutside = mainintent.getBooleanExtra(".setFinishOnTouchOutside",true);
      this.setFinishOnTouchOutside(setFinishOnTouchOutside);
      

      String desc; 

	  int img;
	  int lock;


	  
	  TextView txt_tit = (TextView) this.findViewById(R.id.txt_popmenutit);
      txt_tit.setText(tit);
	  
	  for(int i=0; i<this.img.length; i++){
	    desc = this.desc[i];
	    img = this.img[i];
	    lock = this.lock[i];
	    
	    PopMenu p1 = new PopMenu(img,desc,lock);
	    menuList.add(p1);
	  }
	  
	  View l = this.findViewById(R.id.popup_menu);
        
	  l.setLayoutParams(new FrameLayout.LayoutParams(dim[0], dim[1]));
	 }
	
	/**
	 * List adapter over the shared menuList; an item's id is its position.
	 */
	public class MenuAdapter extends BaseAdapter {

		private List<PopMenu> menuList;
		private final LayoutInflater mLayoutInflater;
		
		public MenuAdapter(List<PopMenu> menuList) { 
			this.menuList = menuList;
			mLayoutInflater = LayoutInflater.from(mContext);
		}
		
		@Override
		public int getCount() {
			return menuList.size();
		}

		@Override
		public Object getItem(int position) {
			return this.menuList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    View _rowView = null;

		    PopMenu u = menuList.get(position);
          
	            
		    // A new row is inflated on every call and convertView is ignored. Each row gets a
		    // fixed height of hline, and locked entries are drawn with light grey text.
		    _rowView = mLayoutInflater.inflate(R.layout.popup_menu_rows, null);
		    
		    TableRow row1 = _rowView.findViewById(R.id.popmenu_row1);
		    
		    TextView img = _rowView.findViewById(R.id.popmenu_img);
		    
		    TextView txt = _rowView.findViewById(R.id.popmenu_desc);

            TableRow.LayoutParams layoutparams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, hline);
		    
		    row1.setLayoutParams(layoutparams);
		    
		    if(u.getLock()!=0) txt.setTextColor(Color.LTGRAY); 
		    
		    // The entry's image resource id is set as the background of a TextView.
		    img.setBackgroundResource(u.getImg());
		    txt.setText(u.getDesc());

		    return _rowView;
		}

	}

}
