/*
 * Builds a plain list of station titles from the class names in a string array and starts the
 * activity whose class name sits at the tapped position.
 */
package com.ixlevan.jabarradios;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start: lists the stations named in R.array.activity_000_classes and opens the tapped one. */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Keeps the part after the last dot, so com.ixlevan.jabarradios.Radio175489 gives
            // Radio175489, whose title comes from the string resource Radio175489_activity_title;
            // each listed class needs that resource.
            String station = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            titles[i] = getString(getResources().getIdentifier(station + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // titles and classNames share indexes, so position picks the class that was shown.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
