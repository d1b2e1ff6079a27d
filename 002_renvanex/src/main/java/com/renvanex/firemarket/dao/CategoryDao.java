/*
 * Stores and reads app category rows in the classifyInfo table, grouped by an integer
 * category_type, using AbstractDao's helpers. Insert maps model getters to columns, and
 * getCategoryList maps the same columns back for one type. To refresh a type, call
 * deleteCategoryInfo for it and then insert again.
 */
package com.renvanex.firemarket.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renvanex.firemarket.model.ApkCategoryInfo;
import com.renvanex.firemarket.util.LogManager;

import java.util.ArrayList;
import java.util.List;

public class CategoryDao extends AbstractDao{

    public CategoryDao(Context context) {
        super(context);
    }
    /**
     * No duplicate check is made, so inserting the same category twice for a type yields two rows.
     */
    public  void insertCategoryInfo(ApkCategoryInfo categoryInfo,int type){
        ContentValues values=new ContentValues();
        values.put("categoryColor",categoryInfo.getName_color());
        values.put("categoryName",categoryInfo.getCategory_name());
        values.put("categoryId",categoryInfo.getCid());
        values.put("categoryUrl",categoryInfo.getIcon_url());
        values.put("category_type",type);
        values.put("child",categoryInfo.getChild());
        insert("classifyInfo",null,values);
    }
    public List<ApkCategoryInfo> getCategoryList(int type){
        LogManager.d("readsql getCategoryList:"+type);
        List<ApkCategoryInfo> list=new ArrayList<ApkCategoryInfo>();
        // A null column list returns every column. If the query throws, the cursor is null and the
        // method returns an empty list.
        Cursor cursor=query("classifyInfo",null,"category_type = ?",new String[]{String.valueOf(type)});
        if(cursor != null){
            while (cursor.moveToNext()){
                ApkCategoryInfo categoryInfo=new ApkCategoryInfo();
                categoryInfo.setCategory_name(cursor.getString(cursor.getColumnIndex("categoryName")));
                categoryInfo.setCid(cursor.getString(cursor.getColumnIndex("categoryId")));
                categoryInfo.setIcon_url(cursor.getString(cursor.getColumnIndex("categoryUrl")));
                categoryInfo.setName_color(cursor.getString(cursor.getColumnIndex("categoryColor")));
                categoryInfo.setChild(cursor.getString(cursor.getColumnIndex("child")));
                list.add(categoryInfo);
            }
            cursor.close();
        }
        return list;
    }
    public void deleteCategoryInfo(int  type){
        String[] wherArgs={""+type};
       delete("classifyInfo", "category_type =  ? ", wherArgs);
    }
    /**
     * This removes every second-level row whose parent categoryId matches, from the
     * secondeCategoryInfo table.
     */
    public void deleteSecondCategoryInfo(String id){
        String[] wherArgs={""+id};
        delete("secondeCategoryInfo","categoryId =  ? ", wherArgs);
    }

}
