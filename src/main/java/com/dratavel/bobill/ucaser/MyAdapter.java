/*
 * Adapter for course-selection rows. Each row shows a selection check box and a degree switch.
 * getView inflates a row and wires its listeners once per new view, then on every call rebinds the
 * text and both checked states from the row's BeanSelectCourse. The listeners find their row
 * through a position tag that is reset on each bind, so recycled views change the right bean.
 * Checked positions are collected in the static selectedCourseIndex, and switch changes are
 * ignored while SelectCourseFragment.isGVScolling is true.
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
import android.widget.TextView;

import com.dratavel.bobill.adapter.BeanSelectCourse;

import java.util.ArrayList;
import java.util.List;

public class MyAdapter extends ArrayAdapter<BeanSelectCourse> {
    private final Activity context;
    /**
     * Static, so selected positions are shared by every instance; a new adapter starts with none.
     */
    public static List<Integer> selectedCourseIndex = new ArrayList<>();

    /**
     * The same list is given to the superclass. Its beans hold each row's selected and switch
     * state across recycling.
     */
    private final List<BeanSelectCourse> list;
    boolean checkAll_flag = false;
    boolean checkItem_flag = false;

    /**
     * Created once per inflated row and kept as the view's plain tag so widgets are not looked up
     * again.
     */
    static class ViewHolder {
        protected TextView text1;
        protected TextView text2;
        protected CheckBox checkbox;
        protected CheckBox aSwitch;
    }

    public MyAdapter(Activity context, List<BeanSelectCourse> list) {
        super(context, R.layout.fragment_select_course, list);
        this.context = context;
        this.list = list;
        // Clearing the shared list here means building a new adapter discards any selection made
        // under a previous one.
        selectedCourseIndex.clear();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            convertView = inflater.inflate(R.layout.select_course_gv_adapter, null);
            viewHolder = new ViewHolder();

            //初始化列表项控件
            viewHolder.text1 = (TextView) convertView.findViewById(R.id.txt_select_course_name);
            viewHolder.text1.setSelected(true);
            viewHolder.text2 = (TextView) convertView.findViewById(R.id.txt_select_current_num);
            viewHolder.checkbox = (CheckBox) convertView.
                    findViewById(R.id.check);

            viewHolder.aSwitch = (CheckBox) convertView.findViewById(R.id.switch_select_course);

            // The enabled state set here applies only to the new view. It is applied again at
            // every bind below, because a recycled view may have shown a row with a different
            // setting.
            if (list.get(position).getDegree_disabled().equals("yes")) {
                viewHolder.aSwitch.setEnabled(false);
            } else {
                viewHolder.aSwitch.setEnabled(true);
            }

            viewHolder.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Switch changes are ignored while the flag is set, so rebinding during a
                    // scroll does not write to the beans.
                    if (!SelectCourseFragment.isGVScolling) {
                        int taggedPosition = (Integer) buttonView.getTag();  // 使用getTag方法
                        list.get(taggedPosition).setOn(isChecked);
                        Log.i("isDegree", isChecked ? "已选中" : "已取消");
                    }
                }
            });


            viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The tag holds the row position from the latest bind, not the position at
                    // which this listener was created.
                    int taggedPosition = (Integer) buttonView.getTag();  // 使用getTag方法

                    list.get(taggedPosition).setSelected(buttonView.isChecked());  // 使用set方法将改变后的状态存入bean，从而保存
                    if (isChecked == false) {
                        // indexOf gives the index of the entry holding this position, and
                        // remove(int) deletes at that index. For example, with [5, 2] and position
                        // 2 unchecked, index 1 is removed, leaving [5].
                        int indexInSelection = selectedCourseIndex.indexOf(taggedPosition);
                        if (indexInSelection != -1) {
                            selectedCourseIndex.remove(indexInSelection);//从数组中删除该元素
                            Log.i("selectedCollegeIndex:", taggedPosition + "被删除" + ",当前选中数量:" + selectedCourseIndex.size());
                        }
                    } else {
                        int indexInSelection = selectedCourseIndex.indexOf(taggedPosition);
                        // A position is added only when absent, so the list has no duplicates and
                        // keeps the order in which rows were checked.
                        if (indexInSelection == -1) {//不存在该元素则添加
                            selectedCourseIndex.add(taggedPosition);
                            Log.i("selectedCollegeIndex:", taggedPosition + "被选中" + ",当前选中数量:" + selectedCourseIndex.size());
                        }
                    }
                }
            });


            // The plain tag holds the holder that is read back below. The keyed tags store each
            // widget under its view id.
            convertView.setTag(viewHolder);
            convertView.setTag(R.id.txt_select_course_name, viewHolder.text1);
            convertView.setTag(R.id.txt_select_current_num, viewHolder.text2);
            convertView.setTag(R.id.check, viewHolder.checkbox);
            convertView.setTag(R.id.switch_select_course, viewHolder.aSwitch);//添加库分等

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The tags are set before setChecked so that listeners fired by this rebind act on the
        // bean of the row now shown.
        viewHolder.checkbox.setTag(position); // 为每条目设置不同tag
        viewHolder.aSwitch.setTag(position);
        viewHolder.text1.setText(list.get(position).getCourse_name());
        viewHolder.text2.setText(list.get(position).getCourse_current());
        // If the state changes, setChecked fires the check box listener, which writes the same
        // value back to the bean and updates selectedCourseIndex to match.
        viewHolder.checkbox.setChecked(list.get(position).isSelected());
        viewHolder.aSwitch.setChecked(list.get(position).isOn());

        // Applied on every bind because the view may be recycled from a row with a different
        // degree setting.
        if (list.get(position).getDegree_disabled().equals("yes")) {
            viewHolder.aSwitch.setEnabled(false);
        } else {
            viewHolder.aSwitch.setEnabled(true);
        }
        return convertView;
    }


}
