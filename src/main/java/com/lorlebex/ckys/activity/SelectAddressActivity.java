/*
 * Shows the user's saved delivery addresses, fetched by openid, and lets them add, edit, delete or
 * make one the default. onCreate wires the adapter callbacks, and adds, edits and delete
 * confirmations go out through startActivityForResult. Their answers come back in
 * onActivityResult, which reloads the list or calls delete. With the "operation" extra set,
 * tapping a row either returns that AddressEntity to the caller or, with "modaddress" also set,
 * posts it as the new address of order oid. Ids removed along the way collect in deleteids and are
 * handed back when the screen is left by back.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.adapter.AddressListAdapter;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.entity.AddressEntity;
import com.lorlebex.ckys.entity.AddressListEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.lorlebex.ckys.view.LoadingProgressDialog;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAddressActivity extends Activity {

    private LinearLayout ib_back;
    private ListView lv_address;
    private AddressListAdapter adapter;

    /**
     * context is this activity, kept so the anonymous listeners and HTTP callbacks can build
     * toasts, intents and dialogs.
     */
    private Context context;
    private ArrayList<AddressEntity> list;
    private AddressListEntity addressList;
    private LoadingProgressDialog dialog;

    /**
     * deleteid and isdefault record the row picked for deletion, because the confirmation arrives
     * later in onActivityResult, which then deletes deleteid.
     */
    private String openid, deleteid, isdefault;
    /**
     * pos holds the row index of the last radio, delete or edit tap. The set-default callback
     * reads it only when the server answers, so it must still point at the same row in list by
     * then.
     */
    private int pos;
    /**
     * oid is the order id from the "oid" extra, used only by modifyOrderAddress.
     */
    private String oid;
    /**
     * openforResult comes from the "operation" extra and decides whether rows can be picked and
     * whether leaving sets a result.
     */
    private boolean openforResult;
    private boolean modaddress;
    /**
     * deleteids gathers the id of every address the server confirmed deleted, so a picker caller
     * learns of them even when no address was chosen.
     */
    private ArrayList<String> deleteids;

    private LinearLayout ll_add_address;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        // openid identifies the user in the list, delete and set-default requests.
        openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
        deleteids = new ArrayList<>();
        oid = getIntent().getStringExtra("oid");
        openforResult = getIntent().getBooleanExtra("operation", false);
        modaddress = getIntent().getBooleanExtra("modaddress", false);

        setContentView(R.layout.select_address_layout);

        ll_add_address = findViewById(R.id.ll_add_address);
        ll_add_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, AddAddressActivity.class);
                intent.putExtra("mode", "addmode");
                // Request code 0 is add, 1 is delete confirmation and 2 is edit; onActivityResult
                // tells the answers apart by this number alone.
                startActivityForResult(intent, 0);
            }
        });
        ib_back = findViewById(R.id.ib_back);
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (openforResult) {
                    Intent data = new Intent();
                    data.putExtra("deleteids", deleteids);
                    // The deleteids extra travels with RESULT_CANCELED.
                    setResult(RESULT_CANCELED, data);
                }
                finish();
            }
        });

        lv_address = findViewById(R.id.lv_myaddress);
        // The list object is made once and passed to the adapter; later loads, deletes and default
        // changes alter its contents in place instead of replacing it.
        list = new ArrayList<AddressEntity>();

        adapter = new AddressListAdapter(context, list);
        lv_address.setAdapter(adapter);

        // Without the operation flag no row listener is set, so only the radio, delete and edit
        // controls react to taps.
        if (openforResult) {
            adapter.setOnListItemClickListener(new AddressListAdapter.OnListItemClickListener() {
                @Override
                public void onClick(AddressEntity entity, int pos) {
                    // modaddress picks between updating the order on the server, which finishes
                    // only after a "200" answer, and returning the entity at once.
                    if (modaddress) {
                        modifyOrderAddress(entity);
                    } else {
                        Intent data = new Intent();
                        data.putExtra("address", entity);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                }
            });
        }

        adapter.setOnRadioBtClickListener(new AddressListAdapter.OnRadioBtClickListener() {
            @Override
            public void onClick(AddressEntity entity, int position) {
                pos = position;
                // Only a row whose isdefault is the string "false" sends a request, so tapping the
                // current default does nothing.
                if (entity.getIsdefault().equals("false")) {
                    setAsDefault(entity.getId());
                }
            }
        });

        adapter.setOnDeleteClickListener(new AddressListAdapter.OnDeleteClickListener() {
            @Override
            public void onClick(AddressEntity entity, int position) {
                pos = position;
                deleteid = entity.getId();
                isdefault = entity.getIsdefault();
                // A row marked "true" is refused with a toast. Any other row first goes through an
                // AlertActivity confirmation under request code 1.
                if (Utils.isNotEmptyString(isdefault) && isdefault.equals("true")) {
                    Toast.makeText(context, "默认地址无法删除！", Toast.LENGTH_SHORT).show();
                } else {
                    Intent i = new Intent();
                    i.setClass(context, AlertActivity.class);
                    i.putExtra("alertMessage", "确定要删除该地址吗？");
                    i.putExtra("type", "dialog");
                    startActivityForResult(i, 1);
                }
            }
        });

        adapter.setOnEditClickListener(new AddressListAdapter.OnEditClickListener() {
            @Override
            public void onClick(AddressEntity entity, int position) {
                pos = position;
                // The edit screen gets every field of the row pre-filled; only a RESULT_OK answer
                // triggers a reload.
                Intent i = new Intent();
                i.setClass(context, AddAddressActivity.class);
                i.putExtra("mode", "editmode");
                i.putExtra("addressid", entity.getId());
                i.putExtra("gettername", entity.getName());
                i.putExtra("gettermobile", entity.getMobile());
                i.putExtra("area", entity.getArea());
                i.putExtra("address", entity.getAddress());
                i.putExtra("isdefault", entity.getIsdefault());
                startActivityForResult(i, 2);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume keeps the rows in step after returning from the add, edit or
        // alert screens.
        requestData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fetches up to the first 100 addresses (startindex 1 to endindex 100) for openid. Only a
     * response whose code is "200" replaces the list contents. Other codes, malformed JSON and
     * network failures just close the dialog and leave the current rows shown.
     */
    private void requestData() {

        // Each load closes its own dialog: a second load (onActivityResult, then onResume) would
        // otherwise leave the first one open.
        final LoadingProgressDialog dialog = new LoadingProgressDialog(context).createDialog();
        dialog.setMessage("加载中...");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        RequestParams para = new RequestParams();
        para.put("openid", openid);
        para.put("startindex", 1);
        para.put("endindex", 100);
        MyApplication.getClient().get(context, EnvironmentConfig.getAddressList(), para, new TextHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                try {
                    dialog.dismiss();
                    JSONObject jo = new JSONObject(responseString);
                    if (jo.has("code")) {
                        String code = jo.getString("code");
                        if (Utils.isNotEmptyString(code) && code.equals("200")) {
                            ArrayList<AddressEntity> data = new AddressListEntity(jo).getAddressList();
                            list.clear();
                            list.addAll(data);
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * Posts the deletion of address aid. On code "200" the id is recorded in deleteids and every
     * row with that id is removed. Other codes show a retry toast, and a body without "code"
     * changes nothing.
     */
    private void delete(String aid) {

        RequestParams params = new RequestParams();
        params.put("openid", openid);
        params.put("id", aid);
        MyApplication.getClient().post(EnvironmentConfig.getDeleteAddress(), params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject jo = new JSONObject(responseString);
                    if (jo.has("code")) {
                        String code = jo.getString("code");
                        if (code != null && code.equals("200")) {
                            // The row is found by its id: the reload of onResume may have
                            // refilled the list since the tap.
                            deleteids.add(aid);
                            // Walking backwards keeps the indices of unvisited rows stable after a
                            // removal: with ids [a, b, c] and aid b, removing index 1 still leaves
                            // index 0 to check.
                            for (int j = list.size() - 1; j >= 0; j--) {
                                if (list.get(j).getId().equals(aid)) {
                                    list.remove(j);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(context, "删除失败，请重试…", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(context, "网络请求超时，请重试…", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });

    }

    /**
     * Posts isdefault=true for address aid, showing the shared dialog field meanwhile. On code
     * "200" the local rows are updated without a reload: every "true" flag is cleared, then the
     * row at pos is set, so exactly one row ends up default.
     */
    private void setAsDefault(String aid) {

        dialog = new LoadingProgressDialog(context).createDialog();
        dialog.setMessage("正在提交...");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        RequestParams params = new RequestParams();
        params.put("openid", openid);
        params.put("id", aid);
        params.put("isdefault", "true");

        MyApplication.getClient().post(EnvironmentConfig.getUpdateAddress(), params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                dialog.dismiss();
                try {
                    JSONObject jo = new JSONObject(responseString);
                    if (jo.has("code")) {
                        String code = jo.getString("code");
                        if (code != null && code.equals("200")) {
                            for (int j = 0; j < list.size(); j++) {
                                if (list.get(j).getIsdefault().equals("true")) {
                                    list.get(j).setIsdefault("false");
                                }
                            }
                            list.get(pos).setIsdefault("true");
                            adapter.notifyDataSetChanged();

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dialog.dismiss();
                Toast.makeText(context, "网络异常，请重试…", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Mirrors the back button: picker callers get deleteids with RESULT_CANCELED.
        if (openforResult) {
            Intent data = new Intent();
            data.putExtra("deleteids", deleteids);
            setResult(RESULT_CANCELED, data);
        }
        // For the back key the result is set first, then the screen finishes.
        finish();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Add and edit only reload, and a confirmed delete calls delete with the id stored at the
        // tap. A cancelled answer to any of the three does nothing.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            requestData();
        }
        if (requestCode == 1 && resultCode == RESULT_OK) {
            delete(deleteid);
        }
        if (requestCode == 2 && resultCode == RESULT_OK) {
            requestData();
        }

    }

    /**
     * Posts the chosen address for order oid, with area and street joined into one getteraddress
     * string without a separator (area "X" plus address "Y" gives "XY"). On code "200" the screen
     * finishes with RESULT_OK and no data. Any other code shows the server's "msg" text and the
     * picker stays open.
     */
    private void modifyOrderAddress(AddressEntity addressData) {
        dialog = new LoadingProgressDialog(context).createDialog();
        dialog.setMessage("正在提交...");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        RequestParams para = new RequestParams();
        para.put("orderid", oid);
        para.put("gettername", addressData.getName());
        para.put("gettermobile", addressData.getMobile());
        para.put("getteraddress", addressData.getArea() + addressData.getAddress());
        para.put("isdefault", addressData.getIsdefault());

        MyApplication.getClient().post(context, EnvironmentConfig.getUpdateOrderAddress(), para, new TextHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                dialog.dismiss();
                try {
                    JSONObject jo = new JSONObject(responseString);
                    if (jo != null && jo.has("code")) {
                        String code = jo.getString("code");
                        if (code != null && code.equals("200")) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(context, jo.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

}
