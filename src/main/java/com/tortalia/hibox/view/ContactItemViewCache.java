package com.tortalia.hibox.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortalia.hibox.R;

/**
 * This class is used to store contact item views.
 */
public class ContactItemViewCache
{    
    /**
     * The base view must contain the contact_photo, contact_detail, contact_name, contact_tel and
     * contact_email ids.
     */
    private View baseView;
    private ImageView photoView;
    private TextView nameView;
    private TextView mailView;
    private TextView phoneView;
    private ImageView detailView;
    
    /**
     * Constructor of ContactItemViewCache
     * @param base View
     */
    public ContactItemViewCache (View base)
    {
        this.baseView = base;
    }
    
    /**
     * Get photo view.
     * @return ImageView
     */
    public ImageView getPhotoView()
    {
        // Each child view is looked up once and then reused, which saves repeated tree searches
        // when a row is recycled. If an id is missing, the lookup returns null and runs again on
        // the next call.
        if (null == photoView)
        {
            photoView = (ImageView)baseView.findViewById(R.id.contact_photo);
        }
        
        return photoView;
    }
    
    /**
     * Get detail view.
     * @return ImageView
     */
    public ImageView getDetailView()
    {
        if (null == detailView)
        {
            detailView = (ImageView)baseView.findViewById(R.id.contact_detail);
        }
        
        return detailView;
    }
    
    /**
     * Get contact name view.
     * @return TextView
     */
    public TextView getNameView() 
    {
        if (null == nameView)
        {
            nameView = (TextView) baseView.findViewById(R.id.contact_name);
        }
        
        return nameView;
    }
    
    /**
     * Get contact phone view.
     * @return TextView
     */
    public TextView getPhoneView()
    {
        if (null == phoneView)
        {
            phoneView = (TextView)baseView.findViewById(R.id.contact_tel);
        }
        
        return phoneView;
    }
    
    /**
     * Get contact mail view.
     * @return TextView
     */
    public TextView getMailView()
    {
        if (null == mailView)
        {
            mailView = (TextView)baseView.findViewById(R.id.contact_email);
        }
        
        return mailView;
    }  
}
