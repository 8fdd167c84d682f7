/*
 * Edits one column of the current user's profile on the server and mirrors the change in the local
 * User table. The constructor maps the local column name to its model field name through
 * ActiveAndroid table info and renames two fields to the names the API uses. onSuccess writes the
 * value and the returned completeness percentage, then notifies observers.
 */
package cn.norvevik.qianlong.http.user;

import android.util.Log;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import com.activeandroid.Cache;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Update;

import java.lang.reflect.Field;

import retrofit.http.FormUrlEncoded;
import retrofit.http.PUT;
import retrofit.http.Path;

public class MeEditRequest extends HttpRequest<MeEditRequest.MeEditResponse>{
    
    private final int userId;
    private final String columnName;
    private String field;
    private final String val;
    
    public MeEditRequest(String columnName, String val){
        userId=AccountStore.getInstance().getUserId();
        this.columnName=columnName;
        // Linear scan of the User table's fields; the first field mapped to this column wins.
        for (Field field : Cache.getTableInfo(User.class).getFields()) {
            if(Cache.getTableInfo(User.class).getColumnName(field).equals(columnName)){
                this.field=field.getName();
                break;
            }
            
        }
        
        this.val=val;
        // Unknown columns fail at construction, before any request is built.
        if(this.field==null){
            throw new IllegalArgumentException("没有与列"+columnName+"对应的字段");
        }
        // For example, the column for gender is sent as field=sex; every other field name is sent
        // unchanged.
        if("companyTitle".equals(this.field)){// 接口中该字段名为companyRole
            this.field="companyRole";
        }else if("gender".equals(this.field)){// 接口中该字段名为sex
            this.field="sex";
        }
    }

    @Override
    protected MeEditResponse prepareAndExecuteRequest() {
        Log.d(getClass().getSimpleName(), "prepareAndExecuteRequest");
        return getRestAdapter().create(MeEditInterface.class).getResponse(userId, field, val);
    }
    
    @Override
    protected void onSuccess(MeEditResponse response){
        Log.d(getClass().getSimpleName(), "onSuccess");
        // The loop only checks that the column still maps to a field; the update binds val and
        // infoPercent as parameters.
        for (Field field : Cache.getTableInfo(User.class).getFields()) {
            if(Cache.getTableInfo(User.class).getColumnName(field).equals(columnName)){
                
                new Update(User.class).set(columnName + "=?,user_info_completeness=?", val, response.infoPercent).where("user_user_id="+userId)
                        .execute();
                break;
            }
            
        }
        
        // The notification is sent even if no column matched.
        Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(User.class, null), null);


    }

    public static class MeEditResponse extends HttpResponse {
        public int infoPercent;

    }
    
    public interface MeEditInterface{
        @FormUrlEncoded
        @PUT("/v2/member/{userId}")
        MeEditResponse getResponse(@Path("userId") int userId, @retrofit.http.Field("field") String field, @retrofit.http.Field("val") String val);
    }

}
