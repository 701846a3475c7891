/*
 * Shows one checkbox per college and records which list positions are ticked in the static
 * selectedCollegeIndex. getView reuses recycled views through a ViewHolder and writes the current
 * position onto the checkbox on every call. Because of that, the single listener made when a view
 * is first inflated always updates the bean and the shared list for whichever item the view shows
 * now. The bean's selected flag drives the checkbox state each time a view is bound.
 */
package com.dratavel.bobill.ucaser;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dratavel.bobill.adapter.BeanSelectCollege;

import java.util.ArrayList;
import java.util.List;

public class SelectedCollegeAdapter extends ArrayAdapter<BeanSelectCollege> {
    private final Activity context;  
	private final List<BeanSelectCollege> list;
	/**
	 * Static, shared by every instance; a new adapter starts with none.
	 * It holds positions into the list, with no duplicates.
	 */
	public static List<Integer> selectedCollegeIndex=new ArrayList<Integer>();
	
    boolean checkAll_flag=false;//选中所有或全不选中
    boolean checkItem_flag=false;//单项目选中取消
   
    public SelectedCollegeAdapter(Activity context, List<BeanSelectCollege> list) {
            super(context, R.layout.fragment_select_course_college, list);  
            this.context = context;  
            this.list = list;
            selectedCollegeIndex.clear();
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {//important method
        ViewHolder viewHolder=null;
        if (convertView == null) {//首次载入
            LayoutInflater inflater = context.getLayoutInflater();
            convertView = inflater.inflate(R.layout.select_college_gv_adapter, null);
            viewHolder = new ViewHolder();
            viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.check_select_college);
            viewHolder.checkbox.setText(list.get(position).getCollege());
            viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){//注意，setTag放在这里之后可以事件处理时可以用
                @Override
                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                	// The position is read from the tag, not captured from the enclosing call,
                	// because a recycled view shows different items over time.
                	int taggedPosition=(Integer)buttonView.getTag();
                    list.get(taggedPosition).setSelected(buttonView.isChecked());
                    
                    if(!isChecked){//取消选中，将选中序号从list中移除
                    	// indexOf finds the value's place in the selection. remove then gets that
                    	// int, which picks the remove-by-index overload rather than removing by
                    	// value.
                    	int indexInSelection=selectedCollegeIndex.indexOf(taggedPosition);
                    	if(indexInSelection!=-1){//获得位置，并删除
                            selectedCollegeIndex.remove(indexInSelection);
                    		Log.i("selectedCollegeIndex:",taggedPosition+"被删除,当前选中数量:"+selectedCollegeIndex.size());
                    	}
                    }else{//选中，将选中序号添加进list
                    	int indexInSelection=selectedCollegeIndex.indexOf(taggedPosition);
                    	// The check keeps the list free of duplicates when the listener fires for
                    	// a position that is already recorded.
                    	if(indexInSelection==-1){//位置不存在，添加
                            selectedCollegeIndex.add(Integer.valueOf(taggedPosition));
                    		Log.i("selectedCollegeIndex:",taggedPosition+"被选中,当前选中数量:"+selectedCollegeIndex.size());
                    	}
                    }
                }
            });
            convertView.setTag(viewHolder);
            convertView.setTag(R.id.check_select_college, viewHolder.checkbox);
        }else {//非首次载入，直接获取标签
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Set before setChecked, because setChecked can fire the listener, and the listener must
        // see this position rather than the one the recycled view showed before.
        viewHolder.checkbox.setTag(Integer.valueOf(position));//重要，将当前的position值添加到控件中
        viewHolder.checkbox.setChecked(list.get(position).isSelected());
        viewHolder.checkbox.setText(list.get(position).getCollege());
        return convertView;
    }
    static class ViewHolder {//优化:用来减少findViewById()的重复调用,提高运行效率
            protected CheckBox checkbox;
    }
}
