window.ViewerLib = {version: "20261201"};
