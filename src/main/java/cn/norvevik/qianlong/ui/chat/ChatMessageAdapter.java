/*
 * Renders chat messages by choosing a ChatView subclass for each message. The constructor scans
 * the installed APK's dex entries for class names under the chat view package. It loads each one
 * without initializing it, and for every concrete ChatView subclass it builds a throwaway instance
 * to learn its view type, storing the class under that type in viewTypes. getItemViewType maps
 * each message to one of those types from its objtype and its sender. getView creates a view of
 * the matching class when no recycled view is given, then binds the message to it.
 */
package cn.norvevik.qianlong.ui.chat;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.chat.view.ChatView;
import cn.norvevik.qianlong.widget.BaseListAdapter;

import com.activeandroid.util.ReflectionUtils;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * 会话消息列表
 */
public class ChatMessageAdapter extends BaseListAdapter<ChatMsg> {

    /**
     * 注册的视图
     */
    SparseArray<Class<? extends ChatView>> viewTypes;

    /**
     * 当前用户标识
     */
    int currentUserId;

    public ChatMessageAdapter(Context context) {
        super(context, 0);
        viewTypes = new SparseArray<Class<? extends ChatView>>();
        // Read once here; getItemViewType compares it with each message's srcuid to tell the
        // user's own messages from others.
        currentUserId = AccountStore.getInstance().getUserId();
        String apkfile = context.getApplicationInfo().sourceDir;
        List<String> files = new ArrayList<String>();
        // sourceDir is the APK path, and the dex scan runs only when it names a file; otherwise no
        // view classes are registered.
        if (apkfile != null && (! new File(apkfile).isDirectory())) {
            try {
                DexFile dexFile = new DexFile(apkfile);
                for (Enumeration<String> enumeration = dexFile.entries(); enumeration.hasMoreElements(); ) {
                    String file = enumeration.nextElement();
                    // Dex entries are fully qualified class names, so this prefix test keeps
                    // classes in the view package and its subpackages.
                    if (file.startsWith("cn.norvevik.qianlong.ui.chat.view")) {
                        files.add(file);
                    }
                }
                dexFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        for (String file : files) {
            // Each class name is wrapped in a File; the name has no path separator, so getName
            // returns it whole, and unless a directory of that name exists, registerViewsFromFile
            // takes its class-loading branch.
            registerViewsFromFile(new File(file), context.getClassLoader());
        }
    }

    private void registerViewsFromFile(File file, ClassLoader classLoader) {
        if (file.isDirectory()) {
            for(File child : file.listFiles()) {
                registerViewsFromFile(child, classLoader);
            }
        } else {
            String className = file.getName();
            try {
                // Passing false loads the class without running its static initializers; the cast
                // is unchecked, so the isSubclassOf test below is what filters out unrelated
                // classes.
                Class<? extends ChatView> viewClass = (Class<? extends ChatView>)Class.forName(className, false, classLoader);
                if (ReflectionUtils.isSubclassOf(viewClass, ChatView.class)) {
                    // Abstract subclasses cannot be constructed, so they register no type.
                    if (Modifier.isAbstract(viewClass.getModifiers())) {
                        return;
                    }
                    // The instance exists only to ask its view type; if two classes report the
                    // same type, the later one replaces the earlier in viewTypes.
                    ChatView view = instantiateView(viewClass);
                    if (view != null) {
                        viewTypes.put(view.getViewType(), viewClass);
                    }
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        if (convertView == null) {
            // Reusing convertView relies on the list handing back only views created for the same
            // item view type.
            v = createViewForPosition(position);
        } else {
            v = convertView;
        }
        ChatMsg chatMsg = getItem(position);
        ChatView chatView = (ChatView)v;
        chatView.setChatMsg(chatMsg, position);
        return v;
    }

    private View createViewForPosition(int position) {
        int viewType = getItemViewType(position);
        Class<? extends ChatView> viewClass = viewTypes.get(viewType);
        return instantiateView(viewClass);
    }

    private ChatView instantiateView(Class<? extends ChatView> viewClass)  {
        Constructor constructor = null;
        ChatView instance = null;
        try {
            constructor = viewClass.getConstructor(Context.class);
            instance = (ChatView)constructor.newInstance(getContext());
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return instance;
    }

    @Override
    public int getViewTypeCount() {
        // Adds 20 to the registered class count, matching the offset getItemViewType adds to
        // messages the current user sent.
        return viewTypes.size() + 20;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMsg chatMsg = getItem(position);
        int viewType;
        // The user's own messages are shifted by 20: objtype 3 gives 23 when sent by the current
        // user and 3 when sent by anyone else.
        if (currentUserId == chatMsg.srcuid) {
            viewType = chatMsg.objtype + 20;
        } else {
            viewType = chatMsg.objtype;
        }
        // A type with no registered class falls back to 0, for example 23 when nothing registered
        // 23, so createViewForPosition looks up the class stored under key 0.
        if (viewTypes.indexOfKey(viewType) < 0) {
            viewType = 0;
        }
        return viewType;
    }
}
