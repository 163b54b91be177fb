var ioc = {
    fileUpload : {
        type : "org.nutz.mvc.upload.UploadAdaptor",
        singleton : false,
        args : [ "/tmp/nbupload", 8192, "UTF-8", 20, 10485760 ]
    }
};
