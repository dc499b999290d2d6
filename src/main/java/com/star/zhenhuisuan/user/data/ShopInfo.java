/*
 * Holds one shop listing copied from a fastjson object, plus static drawable ids used to display
 * it; a failed read clears isOk.
 */
package com.star.zhenhuisuan.user.data;

import com.alibaba.fastjson.JSONObject;
import com.star.zhenhuisuan.user.R;

import java.io.Serializable;

public class ShopInfo implements Serializable{
  public String SuppId = "";
  public String SuppName = "";
  public String ShopType = "";
  public String ShopImage = "";
  public String Renjun = "";
  public String EvalMark = "";
  public String Distance = "";
  public String Lianxiren = "";
  public String isShenhe = "";
  /**
   * Six star drawables at indices 0 to 5, so any index used must stay in that range.
   */
  public static final int[] star_list={R.drawable.star0,R.drawable.star1,R.drawable.star2,
    R.drawable.star3,R.drawable.star4,R.drawable.star5};
  public static final int mingdian =R.drawable.famous_shop2;
  public static final int xingdian =R.drawable.new_shop2;
  
  public boolean isOk = true;
  public ShopInfo(){
  }
  /**
   * Keys are read in order. The server's "IsOk" key goes into isShenhe, not into the isOk flag,
   * which only reports a parse failure.
   */
  public ShopInfo(JSONObject jObj) {
    try {
    	SuppId = jObj.getString("SuppId");
    	SuppName = jObj.getString("SuppName");
    	ShopType = jObj.getString("ShopType");
    	ShopImage = jObj.getString("ShopImage");
    	Renjun = jObj.getString("Renjun");
    	EvalMark = jObj.getString("EvalMark");
    	Distance = jObj.getString("Distance");
    	Lianxiren = jObj.getString("Lianxiren");
        // the server's "IsOk" field holds the review state
        isShenhe = jObj.getString("IsOk");
    } catch (Exception ex) {
      isOk = false;
    }
  }
}
