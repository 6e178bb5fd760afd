/*
 * Lists saved project files in an expandable list: each readable file becomes a group titled with
 * its SetValueObject's name, and its sensors become children labelled by id. Tapping a child posts
 * a ValueChosenEvent carrying that sensor on the bus. bus, fm and expandableListView are filled in
 * from outside, and the list is built in onActivityCreated. Bus registration is tied to onResume
 * and onPause.
 */
package net.obmetra.balance.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obmetra.balance.Bus;
import net.obmetra.balance.FileManager;
import net.obmetra.balance.activity.base.NavigatableFragmentActivity;
import net.obmetra.balance.xml.SetValueObject;
import net.obmetra.balance.xml.SetValueSensor;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

public class SetValueListFragment
    extends SherlockFragment
    implements ExpandableListView.OnChildClickListener
{
    /**
     * Map keys shared by group and child rows: NAME is the label the adapter shows, while OBJECT
     * and VALUE hold the parsed group object and child sensor.
     */
    private static final String VALUE = "value";
    private static final String OBJECT = "object";
    private static final String NAME = "name";
    Bus bus;
    ExpandableListView expandableListView;
    FileManager fm;

    private ExpandableListAdapter adapter;
    public SetValueListFragment()
    {
        // Required empty public constructor
        super();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so pairs stay balanced across
        // pause and resume cycles.
        bus.register(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        bus.unregister(this);
    }

    /**
     * Appends to groupData and childData in step, so group i's children are always
     * childData.get(i). A file that fails to parse adds to neither list, keeping the two aligned.
     */
    public void AddFiles(List<File> list, List<List<Map<String, Object>>> childData,
                         List<Map<String, Object>> groupData)
    {
        for (File f : list)
        {
            Map<String, Object> curGroupMap = new HashMap<String, Object>();
            SetValueObject sensor = readSensorObject(f);
            if (sensor == null)
                continue;
            curGroupMap.put(NAME, sensor.getName());
            curGroupMap.put(OBJECT, sensor);
            groupData.add(curGroupMap);

            List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
            for (SetValueSensor sensorValue : sensor.getSensors())
            {
                // Links each sensor back to its parent object before it is stored, so a chosen
                // sensor carries its owning object.
                sensorValue.setObject(sensor);
                Map<String, Object> curChildMap = new HashMap<String, Object>();
                children.add(curChildMap);
                curChildMap.put(NAME, sensorValue.getId());
                curChildMap.put(VALUE, sensorValue);
            }
            childData.add(children);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Set up our adapter
        List<Map<String, Object>> groupData = new ArrayList<Map<String, Object>>();
        List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>();

        // Groups appear in extension order: if PROJ_EXT1 yields two readable files and PROJ_EXT2
        // one, groups 0 and 1 come from the first list and group 2 from the second.
        AddFiles(fm.getFiles(FileManager.PROJ_EXT1, true), childData, groupData);
        AddFiles(fm.getFiles(FileManager.PROJ_EXT2, true), childData, groupData);
        AddFiles(fm.getFiles(FileManager.PROJ_EXT3, true), childData, groupData);
        AddFiles(fm.getFiles(FileManager.PROJ_EXT4, true), childData, groupData);
        AddFiles(fm.getFiles(FileManager.PROJ_EXT5, true), childData, groupData);
        AddFiles(fm.getFiles(FileManager.PROJ_EXT6, true), childData, groupData);
        AddFiles(fm.getFiles(FileManager.PROJ_EXT7, true), childData, groupData);
        AddFiles(fm.getFiles(FileManager.PROJ_EXT8, true), childData, groupData);

        // Both group and child rows use the same simple item layout and map only the NAME entry to
        // text1.
        adapter = new SimpleExpandableListAdapter(
            getActivity(),
            groupData,
            android.R.layout.simple_expandable_list_item_1,
            new String[]{NAME},
            new int[]{android.R.id.text1},
            childData,
            android.R.layout.simple_expandable_list_item_1,
            new String[]{NAME},
            new int[]{android.R.id.text1}
        );
        expandableListView.setAdapter(adapter);

        // Single-choice highlighting is turned on only in landscape, as reported by the host
        // activity.
        if (getMain().isLandscape())
            expandableListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        expandableListView.setOnChildClickListener(this);
    }

    private SetValueObject readSensorObject(File f)
    {
        // A new Persister is created for every file read.
        Serializer serializer = new Persister(new AnnotationStrategy());
        SetValueObject value = null;
        String fileContent = fm.getFileContent(f);
        try
        {
            // Any parse or read failure is printed and leaves value null, which AddFiles treats as
            // a file to skip.
            value = serializer.read(SetValueObject.class, fileContent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return value;
    }

    NavigatableFragmentActivity getMain()
    {
        // Casts the host activity, so this fragment must sit in a NavigatableFragmentActivity or
        // the cast throws.
        return (NavigatableFragmentActivity)super.getActivity();
    }


    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>)adapter.getChild(groupPosition, childPosition);
        SetValueSensor sensor = (SetValueSensor)map.get(VALUE);
        bus.post(new ValueChosenEvent(sensor));
        // Returning true marks the click as handled.
        return true;
    }

    public static class ValueChosenEvent
    {
        public final SetValueSensor value;

        public ValueChosenEvent(SetValueSensor v)
        {
            value = v;
        }
    }
}
