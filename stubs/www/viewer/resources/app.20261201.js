window.LocalViewer = window.LocalViewer || {}; LocalViewer.timestamp = "20261201";
